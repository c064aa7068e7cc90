/*
 * Intercepts source navigation requests aimed at a Jupyter Python light virtual file, directly or
 * through an injected file window, and opens the notebook file it came from instead. The offset is
 * taken from the request's marker, mapped from injected to host coordinates when needed, and the
 * actual opening is deferred to the application's event queue, while the handler reports the
 * request as handled once it is scheduled.
 */
package ru.sydevex.jupyter.platform

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.impl.SourceNavigationRequest
import com.intellij.platform.ide.navigation.NavigationHandler
import com.intellij.platform.ide.navigation.NavigationOptions

/**
 * Перенаправляет навигацию из виртуальных файлов Python-ячеек (в том числе injected)
 * на исходный `.ipynb`-файл; смещение пересчитывается в координаты хоста.
 */
internal class JupyterNotebookNavigationHandler : NavigationHandler {

    override fun navigate(request: NavigationRequest, options: NavigationOptions, dataContext: DataContext): Boolean {
        if (request !is SourceNavigationRequest) return false
        val file = request.file
        // Unwrapping VirtualFileWindow lets injected fragments inside a cell resolve to the same
        // light file; any other file returns false so other handlers can take the request.
        val light = (if (file is VirtualFileWindow) file.delegate else file) as? JupyterPythonLightVirtualFile
            ?: return false
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return false
        // A missing or invalid marker yields -1, which skips the injected-to-host mapping and is
        // passed unchanged to the descriptor.
        val offset = request.offsetMarker?.takeIf { it.isValid }?.startOffset ?: -1
        // For example, if the injected fragment starts at host offset 200 with no prefix, injected
        // offset 10 becomes host offset 210.
        val hostOffset = if (file is VirtualFileWindow && offset >= 0) {
            file.documentWindow.injectedToHost(offset)
        } else {
            offset
        }
        val real = light.originFile
        // Only the Impl options carry requestFocus; any other options type falls back to focusing
        // the opened editor.
        val requestFocus = (options as? NavigationOptions.Impl)?.requestFocus ?: true

        // Файл открывается позже, если проект и файл к тому моменту ещё живы.
        ApplicationManager.getApplication().invokeLater({
            if (project.isDisposed || !real.isValid) return@invokeLater
            OpenFileDescriptor(project, real, hostOffset).navigate(requestFocus)
        })
        // Навигация обработана этим обработчиком.
        return true
    }
}
