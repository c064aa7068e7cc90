package ru.sydevex.jupyter.output

import ru.sydevex.jupyter.ipynb.Output

/**
 * Finds the module a cell failed to import and the PyPI package that provides it.
 */
object MissingModuleDetector {

    /** `No module named 'pkg.sub'` as Python words it; the quotes may be single or double. */
    private val NO_MODULE = Regex("""No module named ['"]([A-Za-z0-9_.]+)['"]""")

    /** Import names whose PyPI package is named otherwise. */
    private val PIP_NAMES = mapOf(
        "sklearn" to "scikit-learn",
        "skimage" to "scikit-image",
        "cv2" to "opencv-python",
        "PIL" to "Pillow",
        "yaml" to "PyYAML",
        "bs4" to "beautifulsoup4",
        "dateutil" to "python-dateutil",
        "dotenv" to "python-dotenv",
        "Crypto" to "pycryptodome",
        "serial" to "pyserial",
        "attr" to "attrs",
        "jwt" to "PyJWT",
    )

    /**
     * The top-level module named by the first `ModuleNotFoundError` in [outputs], or null when
     * there is none. `No module named 'a.b'` gives `a`, the part pip can install.
     */
    fun missingModule(outputs: List<Output>): String? = outputs.asSequence()
        .filterIsInstance<Output.Error>()
        .filter { it.ename == "ModuleNotFoundError" }
        .mapNotNull { NO_MODULE.find(AnsiParser.stripAnsi(it.evalue))?.groupValues?.get(1) }
        .map { it.substringBefore('.') }
        .firstOrNull()

    /** The pip package for [module]; the module name itself when the two are the same. */
    fun pipPackageFor(module: String): String = PIP_NAMES[module] ?: module
}
