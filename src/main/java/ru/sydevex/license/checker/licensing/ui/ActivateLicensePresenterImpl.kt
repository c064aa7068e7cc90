/*
 * Runs license activation for a view, from either a key string or file content, and reacts to the
 * ActivationResult. attachView must come first for a success to close the view. A success triggers
 * postSidActivation and then the optional callback, while a thrown exception is logged and shown
 * as an error dialog.
 */
package ru.sydevex.license.checker.licensing.ui

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.lc.success

open class ActivateLicensePresenterImpl(
    protected val project: Project,
    private val onActivatedSuccessfully: (() -> Unit)? = null
) : ActivateLicensePresenter {
    /**
     * Stays null until attachView, and while it is null a success skips closeView.
     */
    private var view: ActivateLicenseView? = null

    override fun attachView(view: ActivateLicenseView) {
        this.view = view
    }

    override fun onSidActivation(sid: String) {
        safeActivation { activateSid(project, sid) }
    }

    override fun onSifActivation(sifContent: String) {
        safeActivation { activateSif(project, sifContent) }
    }

    /**
     * A non-successful result that does not throw is silent here; only exceptions reach the log
     * and the error dialog.
     */
    private fun safeActivation(activation: () -> ActivationResult) {
        runCatching { activation() }
            .onSuccess {
                if (it.success()) {
                    view?.closeView()
                    postSidActivation(project)
                    // The callback runs last, after the view has closed and postSidActivation has
                    // run.
                    onActivatedSuccessfully?.invoke()
                }
            }
            .onFailure { t ->
                thisLogger().warn("Activation error", t)
                Messages.showErrorDialog(project, t.localizedMessage, LicensingResourceBundle.message("LID.error"))
            }
    }
}
