/*
 * Presenter contract for activation by key string or file content.
 */
package ru.sydevex.license.checker.licensing.ui

interface ActivateLicensePresenter {
    fun attachView(view: ActivateLicenseView)
    fun onSidActivation(sid: String)
    fun onSifActivation(sifContent: String)
}
