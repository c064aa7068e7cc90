/*
 * Opens the HTML welcome page in a JCEF editor and wires the page's buttons to IDE actions.
 * showWelcomeScreen focuses an already open welcome editor if there is one. Otherwise it gets a
 * welcome file, builds a model through createModel and passes both to HtmlEditorProvider. The
 * model's HTML comes from a template with a theme parameter, and the model registers a handler for
 * each JsQuery entry. Every handler posts its work with invokeLater, either to open plugin
 * settings or to install a plugin.
 */
package ru.sydevex.welcome.screen

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginsAdvertiser
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotifications
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.ui.StartupUiUtil
import ru.sydevex.html.CefEditorModel
import ru.sydevex.html.HtmlCefEditorModel
import ru.sydevex.html.HtmlEditorProvider
import ru.sydevex.html.HtmlEditorTemplate
import ru.sydevex.html.JsQueryRequest
import ru.sydevex.welcome.screen.editor.WelcomeScreenFile
import ru.sydevex.welcome.screen.editor.WelcomeScreenFileSystem
import ru.sydevex.welcome.screen.editor.WelcomeScreenFileType

@Suppress("UnstableApiUsage")
internal class WelcomeScreenHelper(val project: Project) {

    companion object {

        private const val TEMPLATE_NAME = "openIdeWelcomeScreen.html"
        /**
         * This template parameter is set to theme-dark under a dark theme and to an empty string
         * otherwise.
         */
        private const val THEME = "THEME"

        /**
         * All three JsQuery entries share this query name and differ only by their request string.
         */
        private const val SUGGESTION_QUERY_NAME = "suggestionQuery"

        private const val PYTHON_PLUGIN_ID = "PythonCore"
        private const val DOCKER_PLUGIN_ID = "ru.sydevex.docker"

        private val LOG = Logger.getInstance(WelcomeScreenHelper::class.java)

    }

    fun showWelcomeScreen() {
        // Without JCEF support, nothing is opened and only a log line is written.
        if (!JBCefApp.isSupported()) {
            LOG.info("JBCef is not supported!")
            return
        }
        val editorManager = FileEditorManager.getInstance(project)

        // Focus an already opened welcome screen instead of opening another one
        val openedWelcome = editorManager.allEditors.firstOrNull { WelcomeScreenFileType.isMyEditor(it) }
        if (openedWelcome != null) {
            editorManager.openEditor(OpenFileDescriptor(project, openedWelcome.file), true)
            return
        }

        // Uses a file from the welcome file system when one exists. Otherwise it creates a
        // WelcomeScreenFile from the guessed project directory, which can be null.
        val file = WelcomeScreenFileSystem.getFile(project)
            ?: WelcomeScreenFile(ProjectUtil.guessProjectDir(project))

        // A null model means the file had the wrong type, and nothing is opened.
        val model = createModel(file) ?: return

        HtmlEditorProvider.openEditor(project, model, file)
    }

    /**
     * Returns null and logs the file's actual type name when the file is not of the welcome type.
     */
    fun createModel(file: VirtualFile): HtmlCefEditorModel? {
        if (!WelcomeScreenFileType.isMyFile(file)) {
            LOG.info("Filetype for WelcomeScreen is ${file.fileType.name}")
            return null
        }

        val template = HtmlEditorTemplate(TEMPLATE_NAME)
        template.addParam(THEME, if (StartupUiUtil.isDarkTheme()) "theme-dark" else "")

        return createEditorModel(template.createTextFromInternal(project))
    }

    private fun createEditorModel(html: String): HtmlCefEditorModel {
        val model = HtmlCefEditorModel(html)
        // The handlers read model.project when a query arrives, and the install handlers return
        // without acting if it is null at that point.
        model.project = project
        addJsQuery(model, JsQuery.OPEN_MARKETPLACE) {
            // The handlers post their work with invokeLater so the settings dialog and plugin
            // installs start on the UI thread.
            invokeLater {
                ShowSettingsUtil.getInstance().showSettingsDialog(
                    model.project,
                    PluginManagerConfigurable::class.java
                )
            }
        }
        addJsQuery(model, JsQuery.INSTALL_PYTHON_PLUGIN) {
            invokeLater {
                installPlugin(PYTHON_PLUGIN_ID, model.project ?: return@invokeLater)
            }
        }
        addJsQuery(model, JsQuery.INSTALL_DOCKER_PLUGIN) {
            invokeLater {
                installPlugin(DOCKER_PLUGIN_ID, model.project ?: return@invokeLater)
            }
        }
        return model
    }

    /**
     * Asks the platform to install and enable this single plugin, then refreshes the project's
     * editor notifications in the completion callback.
     */
    private fun installPlugin(idString: String, project: Project) {
        PluginsAdvertiser.installAndEnable(
            project,
            setOf(PluginId.getId(idString)),
            true
        ) {
            EditorNotifications.getInstance(project).updateAllNotifications()
        }
    }

    /**
     * Registers the handler on the model under the entry's query name and request string.
     */
    private fun addJsQuery(model: CefEditorModel, query: JsQuery, handler: (JsQueryRequest) -> Unit) {
        model.addJsQuery(query.queryName, query.request, handler)
    }

    /**
     * Each entry maps a request string sent by the page to one handler in createEditorModel, so a
     * new entry also needs a handler registered there.
     */
    private enum class JsQuery(val queryName: String, val request: String) {
        OPEN_MARKETPLACE(SUGGESTION_QUERY_NAME, "OPEN_MARKETPLACE"),
        INSTALL_PYTHON_PLUGIN(SUGGESTION_QUERY_NAME, "INSTALL_PYTHON_PLUGIN"),
        INSTALL_DOCKER_PLUGIN(SUGGESTION_QUERY_NAME, "INSTALL_DOCKER_PLUGIN")
    }
}
