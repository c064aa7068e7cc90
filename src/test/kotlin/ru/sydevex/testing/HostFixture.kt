/*
 * Wraps StandInHost for tests. Before the host is created it points idea.config.path at the chosen
 * folder and copies everything printed for host questions into a buffer as well as the console.
 * Exit codes are collected in a list. output and run read that buffer, and run returns only what
 * its own commands printed. close shuts the host down before restoring the stream and the
 * property.
 */
package ru.sydevex.testing

import com.intellij.idea.StandInHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts the stand-in host with every plugin.xml on the test class path (the plug-in's own included)
 * and runs launcher commands. The host keeps its settings in a fresh folder unless [configDir] is given.
 * Unit-test mode is on unless [unitTestMode] is false; this is the only place that sets it.
 * Application start (AppLifecycleListener, e.g. the licence gate) fires unless [start] is false, as in the
 * platform's own light test fixtures.
 */
class HostFixture(
    unitTestMode: Boolean = true,
    val configDir: Path = Files.createTempDirectory("host-config"),
    start: Boolean = true,
) : AutoCloseable {
    private val captured = ByteArrayOutputStream()
    /**
     * Kept so close can restore the stream that was in place before this fixture.
     */
    private val previousOut = HostQuestions.out
    val host: StandInHost
    val exitCodes = mutableListOf<Int>()

    init {
        // Set before StandInHost is constructed so the host keeps its settings in this folder.
        System.setProperty("idea.config.path", configDir.toString())
        HostQuestions.out = PrintStream(TeeStream(System.out, captured), true, Charsets.UTF_8)
        HostQuestions.clear()
        host = StandInHost()
        // Each exit is recorded here; the licence gate tests assert on this list.
        host.application.exitHandler = { exitCodes.add(it) }
        if (unitTestMode) host.application.setUnitTestModeForTestFixture()
        if (start) host.start()
    }

    /** Everything the host printed so far. */
    val output: String
        get() = captured.toString(Charsets.UTF_8)

    fun openProject(dir: Path): Project = host.openProject(dir)

    /** Runs the commands one by one and returns what they printed. */
    fun run(vararg commands: String): String {
        // The offset is taken before the commands run so that only their output is returned.
        val from = output.length
        for (c in commands) host.run(c)
        return captured.toString(Charsets.UTF_8).substring(from)
    }

    override fun close() {
        host.shutdown()
        // The stream is restored only after shutdown, so anything shutdown prints is still
        // captured.
        HostQuestions.out = previousOut
        System.clearProperty("idea.config.path")
    }

    private class TeeStream(private val a: java.io.OutputStream, private val b: java.io.OutputStream) : java.io.OutputStream() {
        /**
         * Every byte or buffer is written to the console first and then to the capture buffer.
         */
        override fun write(b0: Int) { a.write(b0); b.write(b0) }
        override fun write(buf: ByteArray, off: Int, len: Int) { a.write(buf, off, len); b.write(buf, off, len) }
        override fun flush() { a.flush(); b.flush() }
    }
}
