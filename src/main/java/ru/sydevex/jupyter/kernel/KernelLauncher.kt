package ru.sydevex.jupyter.kernel

import java.io.File

/**
 * Запускает ядро: подставляет `{connection_file}` в argv, мержит env (спеки + extra + JPY_PARENT_PID),
 * выставляет cwd при наличии, лог stdout/stderr пишет в [logFile].
 * Возвращает живой Process; этот класс только стартует процесс.
 */
object KernelLauncher {

    fun launch(
        kernelSpec: KernelSpec,
        connectionFile: File,
        logFile: File? = null,
        extraEnv: Map<String, String> = emptyMap(),
        workingDir: File? = null,
    ): Process {
        val argv = KernelSpec.substituteArgv(kernelSpec.argv, connectionFile.absolutePath)

        val pb = ProcessBuilder(argv).redirectErrorStream(true)
        workingDir?.takeIf { it.isDirectory }?.let { pb.directory(it) }

        pb.environment().apply {
            // Later puts override earlier ones. Spec env lies over the inherited environment,
            // extraEnv over that, and JPY_PARENT_PID over all.
            putAll(kernelSpec.env)
            putAll(extraEnv)
            // PID родительского процесса для ядра.
            put("JPY_PARENT_PID", ProcessHandle.current().pid().toString())
        }

        // Without a log file, output stays a pipe that the caller must drain.
        logFile?.let { pb.redirectOutput(it) }
        return pb.start()
    }
}
