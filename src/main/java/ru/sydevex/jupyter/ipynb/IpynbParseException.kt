package ru.sydevex.jupyter.ipynb

/** The bytes given to [IpynbJson.parse] are not an nbformat 4 notebook. */
class IpynbParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
