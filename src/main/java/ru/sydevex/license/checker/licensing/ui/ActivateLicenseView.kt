package ru.sydevex.license.checker.licensing.ui

/**
 * Представление диалога активации лицензии.
 */
interface ActivateLicenseView {

    /**
     * Закрывает представление.
     */
    fun closeView()

}
