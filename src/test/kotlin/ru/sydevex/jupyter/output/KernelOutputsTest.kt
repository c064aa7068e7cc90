/*
 * Starts one real ipykernel on the host's /usr/bin/python3 for a scratch project, runs code in it
 * and checks what the output helpers make of the real outputs. The PER_CLASS lifecycle lets the
 * non-static start and stop share the fields. start must run before any test because it opens the
 * project, stores the interpreter setting and starts the kernel bound to nb.ipynb. All tests share
 * that one kernel, so execution counts and imports carry over. run waits up to 30 000 ms and casts
 * to CellRun.Done, so a run that ends any other way fails with ClassCastException.
 */
package ru.sydevex.jupyter.output

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.io.File
import java.nio.file.Files

/** What the output views make of real outputs of a kernel on the machine's `/usr/bin/python3`. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KernelOutputsTest {
    private val fixture = HostFixture()
    private lateinit var project: Project
    private lateinit var notebook: VirtualFile

    @BeforeAll
    fun start() {
        val dir = Files.createTempDirectory("outputs-project")
        // An empty file is enough because the tests send code straight to the kernel and never
        // load cells from it.
        Files.writeString(dir.resolve("nb.ipynb"), "")
        project = fixture.openProject(dir)
        // The VFS has to refresh to see a file written through java.nio, and the !! fails setup if
        // it is still not found.
        notebook = LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/nb.ipynb")!!
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        // resolve runs after the interpreter setting is stored, and a null result fails setup
        // through !!.
        val python = PythonInterpreterResolver.resolve(project)!!
        // The kernel is bound to the notebook file, which run and stop then use to look it up.
        KernelManager.getInstance(project).getOrStart(notebook,
            KernelSpec("python3", "Python 3", "python", listOf(python, "-m", "ipykernel_launcher", "-f", "{connection_file}"), emptyMap(), ""))
    }

    @AfterAll
    fun stop() {
        KernelManager.getInstance(project).shutdown(notebook)
        fixture.close()
    }

    private fun run(code: String): CellRun.Done =
        KernelManager.getInstance(project).get(notebook)!!.executeBlocking(code, 30_000) as CellRun.Done

    /**
     * A three-row frame with columns n and s; single() requires exactly one output, the execute
     * result of the last expression.
     */
    private fun dataFrame(): Output.ExecuteResult =
        run("import pandas as pd\npd.DataFrame({'n': [1, 2, 3], 's': ['x', 'y', 'z']})").outputs.single() as Output.ExecuteResult

    @Test
    fun `a traceback reads without ANSI codes and its frames are found`() {
        val done = run("import json\ndef f():\n    return json.loads('{')\nf()")
        val error = done.outputs.single() as Output.Error
        // The raw traceback carries ANSI escape characters (ESC), which the extractor has to
        // strip.
        assertTrue(error.traceback.any { '\u001b' in it })
        val text = OutputTextExtractor.extract(error)!!
        assertFalse('\u001b' in text)
        assertTrue(text.trimEnd().endsWith("JSONDecodeError: Expecting property name enclosed in double quotes: line 1 column 2 (char 1)"), text)

        val frames = TracebackHtml.render(error).frames
        // IPython names cell frames Cell In[n], where n is this run's execution count.
        val cell = "Cell In[${done.executionCount}]"
        assertEquals(listOf(TracebackParser.FrameRef(cell, 4), TracebackParser.FrameRef(cell, 3)), frames.take(2))
        assertTrue(frames.size > 2 && frames.drop(2).all { File(it.filePath).isFile && it.filePath.contains("/json/") }, frames.toString())
    }

    @Test
    fun `a pandas DataFrame's HTML is parsed to rows and columns`() {
        // Both !! make the test fail when the bundle has no HTML or the parse gives null.
        val table = DataFrameHtmlParser.parse(RichHtmlExtractor.htmlFromBundle(dataFrame().data)!!)!!
        assertEquals(listOf("n", "s"), table.columns)
        assertEquals(listOf(listOf("1", "x"), listOf("2", "y"), listOf("3", "z")), table.rows)
        // pandas' default index gives 0, 1 and 2, one single-value list per row.
        assertEquals(listOf(listOf("0"), listOf("1"), listOf("2")), table.indexValues)
        assertFalse(table.truncated)
    }

    @Test
    fun `the module of a ModuleNotFoundError is found and mapped to its pip package`() {
        // A clean import gives null, so only a failing import yields a module.
        assertNull(MissingModuleDetector.missingModule(run("import json").outputs))
        // This expects sklearn to be absent from the interpreter; the detector reports the
        // top-level name, not sklearn.linear_model.
        val module = MissingModuleDetector.missingModule(run("import sklearn.linear_model").outputs)
        assertEquals("sklearn", module)
        assertEquals("scikit-learn", MissingModuleDetector.pipPackageFor(module!!))
    }

    @Test
    fun `a notebook exports to one HTML document with untrusted HTML made inert`() {
        // A stream output, the DataFrame result and a ZeroDivisionError error, all in one code
        // cell.
        val outputs = run("print('a < b')").outputs + dataFrame() + run("1 / 0").outputs
        val nb = Notebook(listOf(
            Cell.Markdown(null, JsonObject(emptyMap()), Source.AsString("# Result\n\nSome *text* \$x^2\$ <script>alert(1)</script>"), null),
            Cell.Code(null, JsonObject(emptyMap()), Source.AsString("df"), 7, outputs),
        ))
        // The title My <nb> checks escaping: it must appear as My &lt;nb&gt;.
        val html = NotebookHtmlExporter.export(nb, "My <nb>", trusted = false)
        assertTrue(html.startsWith("<!doctype html>") && html.trimEnd().endsWith("</html>"))
        for (part in listOf("<title>My &lt;nb&gt;</title>", "<h1>Result</h1>", "<em>text</em>", "In [7]:", "a &lt; b",
            "<td>y</td>", "ZeroDivisionError")) assertTrue(html.contains(part), part)
        // pandas HTML carries a style scoped block, so its absence shows that untrusted export
        // dropped it along with the markdown's script tag.
        assertFalse(html.contains("<script") || html.contains("<style scoped") || html.contains('\u001b'), html)
        // With trusted = true the same notebook keeps the scoped style.
        assertTrue(NotebookHtmlExporter.export(nb, "t", trusted = true).contains("<style scoped"))
        // The $x^2$ in the markdown source is what makes hasMath true.
        assertTrue(MarkdownHtml.hasMath((nb.cells[0] as Cell.Markdown).source.text))
    }
}
