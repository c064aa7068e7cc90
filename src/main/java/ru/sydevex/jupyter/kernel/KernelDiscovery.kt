/*
 * Builds the list of runnable kernels from two sources: kernelspec folders on disk, where each
 * subfolder's kernel.json is parsed by KernelJsonParser, and virtualenv folders in the project
 * root, whose Python interpreter is started with ipykernel_launcher. discoverAll puts the venv
 * entries first and keeps the first entry for each key made of the first argv element and the
 * name, so a venv entry wins over a kernelspec entry with the same key. Folders, files or JSON
 * that cannot be read are skipped and do not cause an error.
 */
package ru.sydevex.jupyter.kernel

import java.io.File

/**
 * Находит доступные ядра: стандартные каталоги Jupyter + .venv проекта.
 */
object KernelDiscovery {

    fun standardKernelspecDirs(): List<File> {
        // If user.home is unset, the result is empty, so even the system-wide /usr paths are not
        // searched.
        val home = System.getProperty("user.home") ?: return emptyList()
        return listOf(
            File(home, "Library/Jupyter/kernels"),
            File(home, ".local/share/jupyter/kernels"),
            File("/usr/local/share/jupyter/kernels"),
            File("/usr/share/jupyter/kernels"),
        )
    }

    fun discoverKernelspecs(dirs: List<File> = standardKernelspecDirs()): List<KernelDescriptor> =
        dirs.flatMap { dir ->
            if (!dir.isDirectory) return@flatMap emptyList()
            // listFiles returns null on an I/O error, and that case counts as an empty folder.
            dir.listFiles()?.filter { it.isDirectory }?.mapNotNull { kdir ->
                val kjson = File(kdir, "kernel.json")
                if (!kjson.isFile) return@mapNotNull null
                // A failed read or a null result from the parser drops this kernel, and the folder
                // name becomes the kernel name.
                KernelJsonParser.parse(runCatching { kjson.readText() }.getOrNull() ?: return@mapNotNull null, kdir.name, kdir.absolutePath)
            } ?: emptyList()
        }

    /**
     * .venv / .venv-dev в корне проекта. Запускаем напрямую интерпретатор из venv.
     */
    fun discoverProjectVenvs(projectBasePath: String?): List<KernelDescriptor> {
        val base = projectBasePath ?: return emptyList()
        return listOf(".venv", ".venv-dev").mapNotNull { name ->
            val candidates = listOf("$name/bin/python", "$name/Scripts/python.exe").map { File(base, it) }
            // The POSIX path is checked before the Windows path, and the first file that exists
            // and is executable is used.
            val py = candidates.firstOrNull { it.exists() && it.canExecute() } ?: return@mapNotNull null
            KernelDescriptor(
                name = name,
                displayName = "Python ($name)",
                language = "python",
                argv = listOf(py.absolutePath, "-m", "ipykernel_launcher", "-f", "{connection_file}"),
            )
        }
    }

    /** Единый список: venv проекта первыми, затем стандартные ядра; дубли по (интерпретатор, имя) отбрасываются. */
    fun discoverAll(projectBasePath: String?): List<KernelDescriptor> =
        (discoverProjectVenvs(projectBasePath) + discoverKernelspecs())
            .distinctBy { it.argv.firstOrNull() to it.name }
}
