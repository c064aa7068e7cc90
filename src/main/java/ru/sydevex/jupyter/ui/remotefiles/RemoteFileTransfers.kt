package ru.sydevex.jupyter.ui.remotefiles

import java.io.IOException
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile

/** The Jupyter API path of a remote file, or an error when it is not there yet. */
@Throws(IOException::class)
internal fun serverPathOf(file: RemoteJupyterVirtualFile): String =
    file.serverPath ?: throw IOException("${file.name} is not on the server yet")
