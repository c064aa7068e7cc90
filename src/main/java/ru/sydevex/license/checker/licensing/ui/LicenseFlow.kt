/*
 * Runs the licensing UI flows from the event thread: showing either account info or the activation
 * dialog, removing a license, activating by SID, SIF content or trial, and the follow-up once a
 * SID is active. Activation and trial checks go through TaskUtils.executeSync, so each call
 * returns its result to the caller directly. After a SID is activated, postSidActivation resets
 * notifications and, based on the subscription, enables statistics. Then, depending on the current
 * product, it either shows account info and refreshes the About dialog or switches update checks
 * to the Pro channel. refreshAboutDialogLicenseInfo republishes license data through
 * LicensingFacade after activation or removal.
 */
package ru.sydevex.license.checker.licensing.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.updateSettings.impl.UpdateChecker
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.ui.LicensingFacade
import com.intellij.util.concurrency.annotations.RequiresEdt
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.LicensingConfigState
import ru.sydevex.license.checker.licensing.SidUtils
import ru.sydevex.license.checker.licensing.api.CheckTrialAvailableResponse
import ru.sydevex.license.checker.licensing.events.StatisticConfigurationListener
import ru.sydevex.license.checker.licensing.events.SubscriptionDeactivatedListener
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.lc.success
import ru.sydevex.license.checker.licensing.sm.HNotificationManager
import ru.sydevex.license.checker.licensing.sm.SubsLoggerDecorator
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.su.SubscriptionDateUtils
import ru.sydevex.license.checker.licensing.su.SubscriptionUtils
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.TaskUtils

/**
 * The logger is keyed to the SubscriptionManager class, so these warnings appear under that
 * category.
 */
private val subLog = SubsLoggerDecorator(Logger.getInstance(SubscriptionManager::class.java))

/**
 * A getter, not a stored value, so SubscriptionUtils.getInstance() is called again on every
 * access.
 */
private val subscriptionUtils: SubscriptionUtils
    get() = SubscriptionUtils.getInstance()
/**
 * Отображает информацию о тарифе или диалоговое окно активации тарифа.
 *
 * ### Поведение:
 * - Если лицензия активирована — показывается диалог с информацией
 *   [AccountInfoDialog].
 * - Если лицензия отсутствует — открывается диалоговое окно
 *   [ActivateLicenseDialog].
 *
 * @param project текущий проект IntelliJ IDEA, передаваемый в диалоговые окна для корректной работы UI.
 *
 * @see ActivateLicenseDialog диалоговое окно активации
 * @see AccountInfoDialog диалоговое окно информации об аккаунте
 */
@RequiresEdt
fun showLicenseInfoOrActivationDialog(project: Project) {
    if (SubscriptionUtils.hasLicense())
        showAccountInfoDialog(project)
    else
        showActivateLicenseDialog(project)
}

@RequiresEdt
fun showActivateLicenseDialog(project: Project, fromTrial: Boolean = false,
                              onActivatedSuccessfully: (() -> Unit)? = null) {
    // The presenter and dialog refer to each other, so the presenter is built first and gets the
    // view through attachView before show().
    val presenter = ActivateLicensePresenterImpl(project, onActivatedSuccessfully)
    val activateDialog = ActivateLicenseDialog(project, presenter, fromTrial)
    presenter.attachView(activateDialog)
    activateDialog.show()
}

/**
 * Показывает диалоговое окно с информацией об аккаунте, включая данные лицензии.
 *
 * ### Поведение:
 * 1. Собирает актуальные данные лицензии через [SidUtils.collectLicenseContent].
 * 2. Использует content из **1.** для отображения содержимого в отдельном диалоговом окне.
 */
@RequiresEdt
fun showAccountInfoDialog(project: Project) {
    val licenseInfo = SidUtils.collectLicenseContent()
    // The dialog is queued for a later pass of the event thread, but the license data it shows is
    // collected now, before queuing.
    invokeLater {
        AccountInfoDialog(project, licenseInfo).show()
    }
}

@RequiresEdt
fun removeLicense(project: Project) {
    // Exceptions from removeSubscription are caught so that the deactivation event, notification
    // and About refresh run only after a successful removal.
    val removeWorker = runCatching { subscriptionUtils.removeSubscription() }
    removeWorker.onSuccess {
        SubscriptionDeactivatedListener.syncPublisher().subscriptionDeactivated()
        HNotificationManager.getInstance(project).showNotification(
            LicensingResourceBundle.message("SI.subRemd")
        )
        refreshAboutDialogLicenseInfo()
    }
    // On failure the user sees nothing; the error is only logged.
    removeWorker.onFailure {
        Logger.getInstance("#removeLicense").warn("Remove license error", it)
    }
}

/**
 * Активирует SID в фоновом потоке и возвращает результат [ActivationResult].
 */
@RequiresEdt
fun activateSid(project: Project, sid: String): ActivationResult {
    // Runs the online activation through executeSync and hands back the ActivationResult it
    // yields; an exception from the task reaches the caller.
    return TaskUtils.executeSync("Activate", project, true) { subscriptionUtils.activateOnline(sid, project) }
}

/**
 * Активирует сиф-файл в фоновом потоке и возвращает результат [ActivationResult].
 */
@RequiresEdt
fun activateSif(project: Project, sifContent: String): ActivationResult {
    return TaskUtils.executeSync("Activate", project, true) { subscriptionUtils.activateSif(sifContent, project) }
}

/**
 * Проверяет в фоновом потоке наличие пробной лицензии.
 */
@RequiresEdt
fun checkTrialAvailable(project: Project): CheckTrialAvailableResponse {
    return TaskUtils.executeSync("Request Trial", project, true) { subscriptionUtils.checkTrialAvailable() }
}

/**
 * Активирует пробную лицензию в фоновом потоке и возвращает результат [ActivationResult].
 */
@RequiresEdt
fun activateTrialLicense(project: Project, studioId: String): ActivationResult {
    return TaskUtils.executeSync("Activate Trial License", project, true) { subscriptionUtils.activateStudioTrial(studioId, project) }
}

/**
 * Products on the Pro trial funnel show the Pro display name in trial messages instead of their
 * own.
 */
private fun trialProductName(): String {
    val product = OpenIdeProduct.current
    return if (product.usesProTrialFunnel) OpenIdeProduct.OPENIDE_PRO.displayName else product.displayName
}

/**
 * Same choice as trialProductName: funnel products point to the Pro store address, all others to
 * their own storeUrl.
 */
private fun trialStoreUrl(): String {
    val product = OpenIdeProduct.current
    return if (product.usesProTrialFunnel) "https://vendor.example/pro" else product.storeUrl
}

/**
 * Запрашивает доступность trial у Локального Сервера и активирует trial-лицензию.
 */
@RequiresEdt
fun tryActivateTrialLicense(
    project: Project,
    onActivated: () -> Unit,
    onUnavailable: () -> Unit = {},
    onError: (String) -> Unit = { message ->
        Messages.showErrorDialog(
            project,
            message,
            LicensingResourceBundle.message("licensing.dialog.activateLicensing.activateTrial.error", trialProductName())
        )
    }
) {
    // A failure of the trial check, such as an exception from the request, goes to the onFailure
    // branch at the end and from there to onError.
    runCatching { checkTrialAvailable(project) }
        .onSuccess { response ->
            if (!response.available || SubscriptionDateUtils.isExpired(response.endDate)) {
                // This branch runs when the server says no trial is available, and also when it
                // says available but the end date has already expired.
                val message = LicensingResourceBundle.message(
                    "licensing.dialog.activateLicensing.activateTrial.unavailable.message",
                    trialProductName(),
                    trialStoreUrl()
                )
                val title = LicensingResourceBundle.message(
                    "licensing.dialog.activateLicensing.activateTrial.unavailable.title",
                    trialProductName()
                )
                // A warning dialog with only an OK button, which is also the default (index 0).
                Messages.showIdeaMessageDialog(
                    project,
                    message,
                    title,
                    arrayOf(Messages.getOkButton()),
                    0,
                    AllIcons.General.WarningDialog,
                    null
                )
                onUnavailable()
                // onSuccess is inline, so this plain return leaves tryActivateTrialLicense
                // entirely, not just the lambda.
                return
            }

            val studioId = response.sid
            // A null or blank SID is reported through onError, and activation is not attempted.
            if (studioId.isNullOrBlank()) {
                Logger.getInstance(SubscriptionManager::class.java).warn("LS sent empty sid value")
                onError(LicensingResourceBundle.message("licensing.dialog.activateLicensing.activateTrial.sidBlank"))
                return@onSuccess
            }

            // Активируем только если даты ещё НЕ истекли
            runCatching { activateTrialLicense(project, studioId) }
                .onFailure { throwable ->
                    subLog.invoke { warn(throwable) }
                    // An exception thrown during activation is logged and its localized message is
                    // passed to onError.
                    onError(throwable.localizedMessage)
                }
                .onSuccess { if (it.success()) onActivated() }
        }
        .onFailure {
            Logger.getInstance(SubscriptionManager::class.java).warn("LS activation error", it)
            onError(it.localizedMessage)
        }
}

// Переключает канал обновлений на Pro и запускает проверку обновлений
fun updateToOpenIdePro(project: Project) {
    // The update URL comes from the openide.pro.updates.url system property, falling back to the
    // built-in address; it is set globally for the process.
    System.setProperty(
        "idea.updates.url",
        System.getProperty("openide.pro.updates.url", "https://download.vendor.example/updates/updates.pro.xml")
    )

    val global = UpdateSettings.getInstance()
    // A separate UpdateSettings object starts from a copy of the global state, so the changes
    // below apply only to this check and not to the user's saved settings.
    val proSettings = UpdateSettings().apply {
        (state as BaseState).copyFrom(global.state as BaseState)
        // Clearing ignored builds makes a build the user skipped earlier show up again; only the
        // IDE is checked, not plugins.
        ignoredBuildNumbers.clear()
        isCheckNeeded = true
        isPluginsCheckNeeded = false
    }

    UpdateChecker.updateAndShowResult(project, proSettings)
}

fun postSidActivation(project: Project) {
    // Сбрасываем ранее показанные нотификации
    LicensingConfigState.getInstance().resetNotifications()
    // If subscription info cannot be decoded (null), the statistics step is skipped; the branch
    // below still runs.
    SubscriptionManager.getInstance().decodeSubscriptionInfo()?.let {
        // Если подписка разрешает отправку статистики, слушатели должны активировать отправку SID
        if (!it.sendStatistic()) return@let
        StatisticConfigurationListener.syncPublisher().enableSendingSidInStatistic()
    }
    // Licensed products show account info; other products are moved to the Pro update channel.
    if (OpenIdeProduct.current.requiresLicense) {
        // Показываем диалог с информацией о тарифе и обновляем сведения о лицензии в диалоге «О программе»
        showAccountInfoDialog(project)
        refreshAboutDialogLicenseInfo()
    } else {
        // Переключаемся на обновления до Pro
        updateToOpenIdePro(project)
    }
}

fun refreshAboutDialogLicenseInfo() {
    // With no license content, restrictions are left unset, so the About dialog shows no license
    // lines.
    val info = SidUtils.collectLicenseContent()
    val f = LicensingFacade().also { f ->
        info?.let { i ->
            f.restrictions = listOf(
                "Лицензионный ключ: ${SidUtils.hidePass(i.sid)}",
                "Выдан: ${SidUtils.ownerNameAndCompany(i)}",
                "Состояние подписки: ${LicensingResourceBundle.message(i.state.message)}",
                "Действительна до: ${i.expiresOn} "
            )
        }
        // The product code is set whether or not license info exists.
        f.platformProductCode = OpenIdeProduct.current.platformProductCode
    }
    // Replaces the global facade instance, so each call overwrites what the previous one
    // published.
    LicensingFacade.setInstance(f)
}
