/*
 * Shows a dialog where the user activates a license by typing a key or by choosing a local file,
 * then passes the entered value to the presenter. A property graph holds the key text, the file
 * path and the selected mode. Changing the mode toggles which of two row ranges is visible,
 * resizes the dialog and moves focus. The default dialog actions are removed, so activation runs
 * only from each range's own activate button or from Enter in a field, and each of these first
 * revalidates the form.
 */
package ru.sydevex.license.checker.licensing.ui

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.ex.ClipboardUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.properties.whenPropertyChanged
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.observable.util.whenFocusGained
import com.intellij.openapi.observable.util.whenKeyPressed
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.net.HttpProxyConfigurable
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.OverlayLayout
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.LicensingResourceBundle.message
import ru.sydevex.license.checker.licensing.SidUtils
import ru.sydevex.license.checker.licensing.sm.HDialogWrapper
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.closeOpenIde

/**
 * When fromTrial is true, the proxy button is not shown and cancelling leaves the IDE open.
 */
class ActivateLicenseDialog(
  project: Project,
  private val presenter: ActivateLicensePresenter,
  private val fromTrial: Boolean
) : HDialogWrapper(project), ActivateLicenseView {

  private enum class Type {
    KEY,
    FILE
  }

  private val propertyGraph = PropertyGraph()
  private val licenseKeyProp = propertyGraph.property("")
  /**
   * Starts as KEY; createCenterPanel switches it to FILE when online verification is disabled.
   */
  private var typeProp = propertyGraph.property(Type.KEY)
  private val sifFilePathProp = propertyGraph.property("")
  /**
   * Lets the user pick one file, filtered to the dat extension.
   */
  private val fileChooserDescriptor: FileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("dat")
  /**
   * Each input field adds a lambda that returns the field for its own mode and null otherwise;
   * getPreferredFocusedComponent takes the first non-null result.
   */
  private val preferredFocusedComponents = ArrayList<(Type) -> JComponent?>()

  init {
    title = message("licensing.dialog.activateLicensing.title", OpenIdeProduct.current.displayName)
    isResizable = false
    setWidth(400)
    // init() builds the center panel, so an early switch to FILE there happens before the listener
    // below exists and triggers no resize or focus change.
    init()

    // Runs on every mode change after construction, including clicks on the radio buttons.
    typeProp.whenPropertyChanged {
      updateSizeDialog()
      changeFocus()
    }
  }

  override fun createCenterPanel() = panel {
    if (Registry.`is`("openide.license.online.verification.enabled")) {
      typeRadioButtons()
    } else {
      // Without online verification only activation from a file is offered
      typeProp.set(Type.FILE)
    }
    keyPanel()
    filePanel()
  }

  private fun Panel.typeRadioButtons() {
    buttonsGroup {
      row {
        radioButton(message("licensing.dialog.activateLicensing.label.licenseKey")).applyToComponent {
          // Pre-selected to match the initial KEY value of typeProp.
          isSelected = true
          addActionListener { typeProp.set(Type.KEY) }
        }
        radioButton(message("licensing.dialog.activateLicensing.radio.sif")).applyToComponent {
          addActionListener { typeProp.set(Type.FILE) }
        }
      }
    }
  }

  private fun Panel.keyPanel() = rowsRange {
    row(LicensingResourceBundle.title("licensing.dialog.activateLicensing.label.licenseKey")) {
      textField()
        .bindText(licenseKeyProp)
        .resizableColumn()
        .align(AlignX.FILL)
        .comment(message("licensing.dialog.activateLicensing.label.licenseKey.comment"))
        .errorOnApply(message("validation.mustNotBeEmpty", message("licensing.dialog.activateLicensing.label.licenseKey"))) {
          // The visibility check keeps the hidden key field from blocking validation while FILE
          // mode is active.
          it.isVisible && it.text.isEmpty()
        }
        .errorOnApply(message("validation.notValid", message("licensing.dialog.activateLicensing.label.licenseKey"))) {
          // Rejects any non-empty text that SidUtils.hasValidFormat does not accept.
          it.isVisible && !SidUtils.hasValidFormat(it.text)
        }
        .applyToComponent {
          whenFocusGained {
            val text = this.text
            // Only a blank field is prefilled, so text the user typed is never overwritten on
            // refocus.
            if (text.isBlank()) {
              setSubscriptionLicenseKeyFromClipboard()
              selectAll()
            }
          }
          whenKeyPressed {
            if (it.keyCode == KeyEvent.VK_ENTER) {
              it.consume()
              // Activation proceeds only when revalidateDialog(false) returns false, the same gate
              // used by the file row and the activate button.
              if (!this@ActivateLicenseDialog.revalidateDialog(false)) {
                activateSid()
              }
            }
          }
          preferredFocusedComponents.add {
            if (it == Type.KEY) {
              this@applyToComponent
            } else null
          }
        }
    }
    paidButtons()
  }.visibleIf(typeProp.transform { it == Type.KEY })

  private fun Panel.filePanel() = rowsRange {
    row(LicensingResourceBundle.title("licensing.dialog.activateLicensing.radio.sif")) {
      textFieldWithBrowseButton(fileChooserDescriptor, project)
        .bindText(sifFilePathProp)
        .resizableColumn()
        .align(AlignX.FILL)
        .comment(message("licensing.dialog.activateLicensing.choose.sif"))
        .validationOnApply { component ->
          if (typeProp.get() != Type.FILE) return@validationOnApply null
          // Validation runs only in FILE mode, so a blank path does not block key activation.
          if (component.text.isBlank()) {
            return@validationOnApply error(message("licensing.dialog.activateLicensing.no.file.selected"))
          }
          // activateSid reads the file without a null fallback, so this check makes sure the path
          // exists before activation starts.
          if (Files.notExists(Paths.get(component.text))) {
            return@validationOnApply error(message("licensing.dialog.activateLicensing.not.exist.file"))
          }
          null
        }
        .applyToComponent {
          whenKeyPressed {
            if (it.keyCode == KeyEvent.VK_ENTER) {
              it.consume()
              if (!this@ActivateLicenseDialog.revalidateDialog(false)) {
                activateSid()
              }
            }
          }
          preferredFocusedComponents.add {
            if (it == Type.FILE) {
              // Returns the inner text field, so focus lands in the editable part and not on the
              // browse-button wrapper.
              this@applyToComponent.textField
            } else null
          }
        }
    }
    paidButtons()
  }.visibleIf(typeProp.transform { it == Type.FILE })

  private fun Panel.paidButtons() {
    row {
      // The proxy settings button is overlaid on the left edge of the centered action buttons
      val centerPanel = JPanel().apply {
        isOpaque = false
        layout = OverlayLayout(this)
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
          isOpaque = false
          alignmentX = 0.0f
          alignmentY = 0.5f
          val button = JButton(AllIcons.General.Settings).apply {
            toolTipText = message("licensing.dialog.activateLicensing.button.proxy")
            isBorderPainted = false
            isContentAreaFilled = false
            // Makes the icon button square, using its preferred height for both sides.
            preferredSize = Dimension(preferredSize.height, preferredSize.height)
            addActionListener {
              ShowSettingsUtil.getInstance().editConfigurable(project, HttpProxyConfigurable())
            }
          }
          add(button)
        }
        // OverlayLayout stacks this panel and the left panel with the same left alignment. The
        // action buttons therefore stay centered across the full width while the gear icon sits at
        // the left edge.
        val centerPanel = JPanel(FlowLayout(FlowLayout.CENTER, 5, 0)).apply {
          isOpaque = false
          alignmentX = 0.0f
          alignmentY = 0.5f
          val button1 = JButton(message(activateMessageKey)).apply {
            // Draws this button in the default-button style, because the dialog has no standard
            // default action.
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            addActionListener {
              if (!this@ActivateLicenseDialog.revalidateDialog(false)) {
                activateSid()
              }
            }
          }
          add(button1)
          val button2 = JButton(message(closeMessageKey)).apply {
            addActionListener {
              // Goes through the overridden doCancelAction, which may also close the IDE.
              doCancelAction()
            }
          }
          add(button2)
        }
        add(centerPanel)
        // The proxy button is added after the center panel and only when the dialog is not opened
        // from a trial.
        if (!fromTrial) {
          add(leftPanel)
        }
      }
      cell(centerPanel).align(AlignX.FILL).resizableColumn()
    }
  }

  /**
   * Products that do not require a license show an upgrade label instead of activate.
   */
  private val activateMessageKey
    get() = if (OpenIdeProduct.current.requiresLicense) {
      "licensing.dialog.activateLicensing.button.activate"
    } else {
      "licensing.dialog.activateLicensing.button.upgrade"
    }

  /**
   * Uses the same condition as doCancelAction, so the label reads "close IDE" exactly when
   * cancelling closes it.
   */
  private val closeMessageKey
    get() = if (OpenIdeProduct.current.requiresLicense && !fromTrial) {
      "licensing.dialog.activateLicensing.button.closeIde"
    } else {
      "licensing.dialog.activateLicensing.button.close"
    }

  override fun createActions(): Array<Action> {
    // No actions are placed in the bottom button bar; the buttons built in paidButtons replace
    // them.
    return emptyArray()
  }

  override fun closeView() {
    // Called through the view interface, so the presenter can close the dialog with the OK code
    // after activation.
    close(OK_EXIT_CODE)
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    // Example: in FILE mode the key lambda returns null and the file lambda returns its text
    // field, which becomes the result.
    val type = typeProp.get()
    preferredFocusedComponents.forEach { action ->
      action.invoke(type)?.let {
        return it
      }
    }
    return null
  }

  override fun commit() {
    // Delegates to applyFields, which pushes the bound field values into their properties.
    applyFields()
  }

  override fun doCancelAction() {
    // The dialog closes first; the IDE is then closed only for a licensed product outside a trial.
    super.doCancelAction()
    if (OpenIdeProduct.current.requiresLicense && !fromTrial) {
      closeOpenIde()
    }
  }

  private fun activateSid() {
    if (typeProp.get() == Type.FILE) {
      // Uses the path stored in the bound property, which file validation has already checked for
      // existence.
      val path = Paths.get(sifFilePathProp.get())
      val content = SubscriptionManager.readString(path)!!
      presenter.onSifActivation(content)
    } else {
      // Trimmed here as well as on clipboard paste, so surrounding whitespace never reaches the
      // presenter.
      val key = licenseKeyProp.get().trim()
      presenter.onSidActivation(key)
    }
  }

  private fun setSubscriptionLicenseKeyFromClipboard() {
    ClipboardUtil.getTextInClipboard()?.also {
      // Clipboard text is used only if it passes the format check; otherwise the field stays
      // blank.
      val subscriptionLicenseKey = if (SidUtils.hasValidFormat(it)) it else null
      if (subscriptionLicenseKey != null) {
        licenseKeyProp.set(subscriptionLicenseKey.trim())
      }
    }
  }

  private fun changeFocus() {
    // Deferred to the event queue so that focus is requested after the visibility change and
    // resize have been processed.
    invokeLater {
      getPreferredFocusedComponent()?.also {
        it.requestFocusInWindow()
      }
    }
  }

}
