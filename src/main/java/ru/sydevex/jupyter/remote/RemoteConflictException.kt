package ru.sydevex.jupyter.remote

import java.io.IOException

/** An upload refused because the server copy changed, vanished or already exists. */
class RemoteConflictException(message: String) : IOException(message)
