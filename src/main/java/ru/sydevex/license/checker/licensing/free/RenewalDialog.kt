package ru.sydevex.license.checker.licensing.free

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project

/**
 * The default mode is EXPIRED. The banner passes RENEWAL explicitly.
 */
fun showRenewalDialog(
    project: Project,
    source: RenewalDialogSource,
    mode: RenewalDialogMode = RenewalDialogMode.EXPIRED,
) {
    invokeLater { RenewalDialog(project, source, mode).show() }
}
