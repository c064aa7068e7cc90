/*
 * Shows a frameless, fixed-size modal that promotes the Pro tier and offers to start a trial,
 * enter a license key, open proxy settings or leave. The constructor styles the window and then
 * publishes a "shown" telemetry event. createCenterPanel assembles the icon, title and text, plus
 * the button row built by paidButtons. The title and body depend on whether the current product
 * uses the Pro trial funnel, and the title also depends on source. Each button handler, and the
 * cancel path, publishes a telemetry event keyed by source.telemetryKey before it acts.
 */
package ru.sydevex.license.checker.licensing.free

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.PopupBorder
import com.intellij.ui.WindowRoundedCornersManager
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.net.HttpProxyConfigurable
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.OverlayLayout
import ru.sydevex.license.checker.CommonIcons
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.events.ProTrialTelemetryListener
import ru.sydevex.license.checker.licensing.sm.HDialogWrapper
import ru.sydevex.license.checker.licensing.ui.postSidActivation
import ru.sydevex.license.checker.licensing.ui.showActivateLicenseDialog
import ru.sydevex.license.checker.licensing.ui.tryActivateTrialLicense
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.closeOpenIde

/**
 * Модальное диалоговое окно для продвижения OpenIDE Pro.
 *
 * @param source — точка запуска диалога, определяет заголовок и набор кнопок
 * @param callerPluginId — опциональный PluginId модуля, чей код вызвал диалог;
 *   передается в телеметрию события показа диалога.
 */
class UpgradeToProDialog(
  project: Project,
  private val source: UpgradeSource,
  callerPluginId: PluginId? = null
) : HDialogWrapper(project) {

  init {
    isResizable = false
    setWidth(500)
    // DialogWrapper.init() builds the content through createCenterPanel and createActions, so the
    // resizability and width settings above are applied before the content is built.
    init()
    // The native frame is removed and replaced by a popup-style border with rounded corners, so
    // the modal looks like a popup rather than a regular window.
    setUndecorated(true)
    rootPane.windowDecorationStyle = JRootPane.NONE
    rootPane.border = PopupBorder.Factory.create(true, true)
    WindowRoundedCornersManager.configure(this)

    // Событие "диалог показан" с указанием модуля-инициатора, если он известен.
    ProTrialTelemetryListener.syncPublisher().trackDialogShown(
      source.telemetryKey,
      callerPluginId?.idString
    )
  }

  override fun createCenterPanel(): DialogPanel {
    // The top row places the product icon in its own nested panel beside a second nested panel
    // that stacks the title over the body text; the button row follows below.
    return panel {
      row {
        panel {
          row {
            icon(CommonIcons.productIcon)
          }
        }
        panel {
          row {
            label(dialogTitle()).applyToComponent {
              font = JBFont.h4()
            }
          }
          row {
            text(dialogText())
          }
        }
      }
      paidButtons(this)
    }
  }

  /**
   * Строит заголовок в зависимости от [source] и текущего продукта.
   * Для продуктов с Pro Trial — специальные тексты, для остальных — обобщенный формат.
   */
  private fun dialogTitle(): String = when {
    // Продукты без Pro Trial получают обобщенный заголовок, источник не важен.
    !OpenIdeProduct.current.usesProTrialFunnel -> {
      LicensingResourceBundle.message("upgrade.dialog.title.trial", OpenIdeProduct.current.displayName)
    }

    else -> when (source) {
      // This when has no else branch, yet it is used as an expression, so it must cover every
      // UpgradeSource value; adding a new source will not compile until it gets a title here.
      // PROMO_RELEASE and TOOLBAR share one title.
      UpgradeSource.NEW_USER -> LicensingResourceBundle.message("upgrade.dialog.title.pro")
      UpgradeSource.PAID_FEATURE -> LicensingResourceBundle.message("upgrade.dialog.title.paidFeature")
      UpgradeSource.PROMO_RELEASE,
      UpgradeSource.TOOLBAR -> LicensingResourceBundle.message("upgrade.dialog.title.promo")
    }
  }

  /**
   * This mirrors dialogTitle: funnel products get the fixed text, and other products get the trial
   * text with their display name.
   */
  private fun dialogText(): String {
    val product = OpenIdeProduct.current
    return if (product.usesProTrialFunnel) {
      LicensingResourceBundle.message("upgrade.dialog.text")
    } else {
      LicensingResourceBundle.message("upgrade.dialog.text.trial", product.displayName)
    }
  }

  private fun paidButtons(panel: Panel) {
    panel.row {
      // OverlayLayout stacks the left and center panels in the same area, so the button group is
      // centered on the full row width while the settings icon stays at the left edge.
      val wrapper = JPanel().apply {
        isOpaque = false
        layout = OverlayLayout(this)
      }

      val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        // Both panels use LEFT_ALIGNMENT and a vertical alignment of 0.5 so that OverlayLayout
        // lines them up at the same origin and centers them vertically.
        alignmentY = 0.5f
      }

      val proxyButton = JButton(AllIcons.General.Settings).apply {
        toolTipText = LicensingResourceBundle.message("licensing.dialog.activateLicensing.button.proxy")
        isBorderPainted = false
        isContentAreaFilled = false
        margin = JBUI.emptyInsets()
        // The button is made square from its own preferred height, so it stays as wide as the icon
        // row is tall.
        preferredSize = Dimension(preferredSize.height, preferredSize.height)
        addActionListener {
          val settingsDialog = ShowSettingsUtil.getInstance()
          settingsDialog.editConfigurable(project, HttpProxyConfigurable())
        }
      }
      leftPanel.add(proxyButton)

      val centerPanel = JPanel(FlowLayout(FlowLayout.CENTER, 5, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        alignmentY = 0.5f
      }

      // Основная кнопка — активация пробной лицензии
      val tryButton = JButton(LicensingResourceBundle.message("upgrade.dialog.button.try")).apply {
        // This marks the trial button with the default-button style, which highlights it as the
        // primary action.
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        addActionListener {
          ProTrialTelemetryListener.syncPublisher().trackTrialStarted(source.telemetryKey)
          tryActivateTrial()
        }
      }
      centerPanel.add(tryButton)

      // Альтернативная — ввод лицензионного ключа
      val enterKeyButton = JButton(LicensingResourceBundle.message("upgrade.dialog.button.enterKey")).apply {
        addActionListener {
          ProTrialTelemetryListener.syncPublisher().trackKeyEntered(source.telemetryKey)
          // The activation dialog gets a callback that closes this dialog with OK, so this dialog
          // stays open until activation reports success.
          showActivateLicenseDialog(project, true) {
            doOKAction()
          }
        }
      }
      centerPanel.add(enterKeyButton)

      // Для нового пользователя вместо "Not now" предлагается закрыть IDE.
      if (source != UpgradeSource.NEW_USER) {
        val notNowButton = JButton(LicensingResourceBundle.message("upgrade.dialog.button.notNow")).apply {
          addActionListener {
            ProTrialTelemetryListener.syncPublisher().trackDismissed(source.telemetryKey)
            // This closes through doOKAction rather than doCancelAction, so the dismissal is
            // tracked only once, here. The cancel override's refusal for PROMO_RELEASE does not
            // apply to this button.
            doOKAction()
          }
        }
        centerPanel.add(notNowButton)
      } else {
        val closeButton = JButton(LicensingResourceBundle.message("licensing.dialog.activateLicensing.button.closeIde")).apply {
          addActionListener {
            ProTrialTelemetryListener.syncPublisher().trackDismissed(source.telemetryKey)
            closeOpenIde()
          }
        }
        centerPanel.add(closeButton)
      }

      // Both panels fill the same overlay, and the center group's position does not depend on the
      // width of the settings button.
      wrapper.add(centerPanel)
      wrapper.add(leftPanel)

      // The overlay fills the row width so that centering is measured against the whole dialog
      // width.
      cell(wrapper).align(AlignX.FILL).resizableColumn()
    }
  }

  /**
   * With no standard actions, the dialog shows no OK or Cancel buttons, and every choice comes
   * from the custom row.
   */
  override fun createActions(): Array<Action> = emptyArray()

  /**
   * Активация trial-лицензии: при успехе закрываем диалог и выполняем
   * действия после активации.
   */
  private fun tryActivateTrial() {
    tryActivateTrialLicense(
      project,
      {
        doOKAction()
        postSidActivation(project)
      }
    )
  }

  /**
   * Esc/кнопка "✕": для [UpgradeSource.NEW_USER] и [UpgradeSource.PROMO_RELEASE]
   * диалог таким способом не закрывается; в остальных случаях записывается
   * событие "dismissed" и диалог закрывается.
   */
  override fun doCancelAction() {
    if (source == UpgradeSource.NEW_USER || source == UpgradeSource.PROMO_RELEASE) {
      return
    }
    ProTrialTelemetryListener.syncPublisher().trackDismissed(source.telemetryKey)
    super.doCancelAction()
  }
}
