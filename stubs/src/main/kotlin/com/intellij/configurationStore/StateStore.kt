// Stand-in for the IntelliJ Platform: keeps PersistentStateComponents in XML files (<component name=...> inside).
package com.intellij.configurationStore

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.util.xmlb.XmlSerializer
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/** The files of one container: the application's under `<config>/options`, a project's under `.idea`. */
class StateStore(private val dir: Path, private val rootTag: String) {
    private fun fileOf(state: State): Path? {
        // Only the first storage is used here, while the platform can also read state from
        // storages marked deprecated.
        val storage = state.storages.firstOrNull() ?: return null
        return dir.resolve(storage.value.ifEmpty { storage.file }.replace("\$WORKSPACE_FILE\$", "workspace.xml"))
    }

    private fun read(file: Path): Document? =
        if (Files.isRegularFile(file)) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()) else null

    /** Loads the component's stored state, if any, into a fresh state object handed to `loadState`. */
    @Suppress("UNCHECKED_CAST")
    fun load(component: PersistentStateComponent<*>) {
        val state = component.javaClass.getAnnotation(State::class.java)
        val element = state?.let { s -> fileOf(s)?.let(::read)?.let { findComponent(it.documentElement, s.name) } }
        val current = component.state
        if (element == null || current == null) {
            component.noStateLoaded()
        } else {
            (component as PersistentStateComponent<Any>).loadState(XmlSerializer.deserialize(element, current.javaClass))
        }
        component.initializeComponent()
    }

    /** Writes the component's state into its file, keeping the file's other components. */
    fun save(component: PersistentStateComponent<*>) {
        val state = component.javaClass.getAnnotation(State::class.java) ?: return
        val file = fileOf(state) ?: return
        val bean = component.state ?: return
        val doc = read(file) ?: DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().also {
            it.appendChild(it.createElement(rootTag))
        }
        findComponent(doc.documentElement, state.name)?.let { doc.documentElement.removeChild(it) }
        val element = doc.createElement("component")
        element.setAttribute("name", state.name)
        XmlSerializer.serializeInto(bean, element)
        doc.documentElement.appendChild(element)
        Files.createDirectories(file.parent)
        val t = TransformerFactory.newInstance().newTransformer()
        t.setOutputProperty(OutputKeys.INDENT, "yes")
        Files.newOutputStream(file).use { t.transform(DOMSource(doc), StreamResult(it)) }
    }

    private fun findComponent(root: Element, name: String): Element? =
        XmlSerializer.children(root, "component").firstOrNull { it.getAttribute("name") == name }
}
