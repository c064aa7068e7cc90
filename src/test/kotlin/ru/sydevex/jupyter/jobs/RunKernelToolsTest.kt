/*
 * Covers tooling around kernels. One test builds a .venv and checks it becomes the module SDK. It
 * then runs a cell importing a package that isn't installed, and installs it with pip from a
 * hand-written wheel through the editor banner's link. The other runs a cell on the IDE-managed
 * JupyterLab server and checks the Open in JupyterLab URL, the token guard on its API and the
 * server's stop.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.components.ActionLink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.platform.descendants
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.IdeManagedServerSettings
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.jupyter.ui.ManagedLabBinding
import ru.sydevex.testing.HostFixture
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JComponent

/** The missing-package banner and pip, the project's .venv as the module SDK, the IDE-managed server. */
class RunKernelToolsTest {
    @Test
    fun `a notebook next to a venv gets its SDK, and a missing module is installed with pip from a local wheel`(@TempDir dir: Path) = HostFixture().use { f ->
        // The venv sees the system's ipykernel and pip; pip's settings in the test's environment (pom.xml) name the wheel folder.
        val venv = dir.resolve(".venv")
        // Process output goes to the test's console; the venv gets 60 s and must exit with 0.
        val made = ProcessBuilder("/usr/bin/python3", "-m", "venv", "--without-pip", "--system-site-packages", venv.toString()).inheritIO().start()
        assertTrue(made.waitFor(60, TimeUnit.SECONDS) && made.exitValue() == 0)
        // The wheel goes into the folder PIP_FIND_LINKS names, created if absent; its file name
        // follows the wheel form name-version-tags.
        wheel(Files.createDirectories(Path.of(System.getenv("PIP_FIND_LINKS"))).resolve("rundemo-1.0-py3-none-any.whl"))
        val nb = dir.resolve("nb.ipynb")
        Files.writeString(nb, notebook("import rundemo\nprint(rundemo.VALUE)", "print('second')"))
        val project = f.openProject(dir)
        val python = venv.resolve("bin/python").toString()
        try {
            f.run("open nb.ipynb")
            val module = ModuleManager.getInstance(project).modules.single()
            // The SDK is read on the EDT and polled until its home is the venv's python.
            waitFor("the venv SDK") { onEdt(f) { ModuleRootManager.getInstance(module).sdk?.homePath } == python }

            // The kernel must run on the venv's python so that pip installs into the venv.
            JupyterProjectSettings.getInstance(project).setPythonExecutable(python)
            f.run("caret 2", "action openide.jupyter.runCell")
            waitFor("the missing-package banner", { f.output }) { "Python package “rundemo” is not installed [Install with pip]" in f.output }
            // Asks each editorNotificationProvider for data on the selected file; the first
            // non-null one, applied to the selected editor, gives the banner component.
            val banner = onEdt(f) {
                val fem = FileEditorManager.getInstance(project)
                ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider").extensionList
                    .firstNotNullOf { it.collectNotificationData(project, fem.selectedFiles.first())?.apply(fem.selectedEditor!!) }
            }
            // The reply is queued before the click that prompts for it.
            f.run("answer OK")
            onEdt(f) { (banner as JComponent).descendants().filterIsInstance<ActionLink>().single { it.text == "Install with pip" }.doClick() }
            waitFor("pip's report", { f.output }) { "Installed “rundemo” — re-run the cell." in f.output }
            // lib must hold exactly one folder; rundemo.py in its site-packages shows pip
            // installed into the venv.
            assertTrue(Files.exists(venv.resolve("lib").toFile().listFiles()!!.single().toPath().resolve("site-packages/rundemo.py")))
            f.run("action openide.jupyter.runCell")
            // 7 is VALUE from the wheel's module.
            waitFor("the module's value", { Files.readString(nb) }) { "\"7\\n\"" in Files.readString(nb) }
        } finally {
            KernelManager.getInstance(project).shutdown(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nb)!!)
        }
    }

    @Test
    fun `a cell runs on the IDE-managed server and Open in JupyterLab gives its URL with the token`(@TempDir dir: Path) = HostFixture().use { f ->
        val nb = dir.resolve("nb.ipynb")
        Files.writeString(nb, notebook("import os\nprint(os.getpid() > 0)", "print(6 * 7)"))
        val project = f.openProject(dir)
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        // Autodetect off makes the JupyterLab mode apply; the environment entries are NAME=value
        // pairs joined by ';'.
        IdeManagedServerSettings.getInstance(project).apply {
            autodetect = false
            mode = IdeManagedServerSettings.Mode.JUPYTER_LAB
            // Debian has no JupyterLab: the stand-in module in stubs/python serves `python -m jupyterlab`.
            environment = "PYTHONPATH=${File("stubs/python").absolutePath};PYTHONDONTWRITEBYTECODE=1"
        }
        try {
            f.run("open nb.ipynb", "caret 5", "action openide.jupyter.runCell")
            waitFor("the cell's output on the server", { f.output }) { "\"42\\n\"" in Files.readString(nb) }
            val url = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nb)!!.url
            // The kernel bound to the notebook's URL must belong to the managed server.
            assertTrue(ManagedLabBinding.isManaged(RemoteKernelManager.getInstance(project).get(url)), "the cell ran on the managed server")
            // The managed server for the same interpreter gives the base URL and token to compare
            // with.
            val lab = ManagedJupyterServers.getInstance(project).let { s -> s.ensure(JupyterProjectSettings.getInstance(project).pythonExecutableOrNull!!) }
            f.run("action openide.jupyter.openInJupyterLab")
            waitFor("the browser", { f.output }) { "browse: " in f.output }
            val browsed = f.output.substringAfter("browse: ").substringBefore('\n').trim()
            assertEquals("${lab.config.normalizedBase}/lab/tree/nb.ipynb?token=${lab.config.token}", browsed)
            assertTrue(lab.config.token.isNotEmpty())
            // The API, asked without the token, refuses with 403.
            assertEquals(403, (URI.create("${lab.config.normalizedBase}/api/status").toURL().openConnection() as HttpURLConnection).responseCode)
            ManagedJupyterServers.getInstance(project).stopAll()
            // stopAll, then a wait for the process to end; finally calls stopAll again in case an
            // earlier step failed.
            waitFor("the server's end") { !lab.isAlive }
        } finally {
            ManagedJupyterServers.getInstance(project).stopAll()
        }
    }

    /** A one-module wheel written by hand: `rundemo.VALUE == 7`. */
    private fun wheel(path: Path) = ZipOutputStream(Files.newOutputStream(path)).use { zip ->
        val info = "rundemo-1.0.dist-info"
        // Insertion order fixes the order of the zip entries.
        val files = linkedMapOf(
            "rundemo.py" to "VALUE = 7\n",
            "$info/METADATA" to "Metadata-Version: 2.1\nName: rundemo\nVersion: 1.0\n",
            "$info/WHEEL" to "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
        )
        // RECORD lists each file with empty hash and size, as in "rundemo.py,,"; its own line is
        // added by hand because the keys are read before RECORD is put in.
        files["$info/RECORD"] = files.keys.joinToString("") { "$it,,\n" } + "$info/RECORD,,\n"
        for ((name, text) in files) {
            // One entry per file, each closed before the next starts.
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
}
