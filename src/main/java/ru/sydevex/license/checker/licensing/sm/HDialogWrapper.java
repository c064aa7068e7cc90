/*
 * Base class for project-bound IDE dialogs that share one exit and validation flow. SimpleAction
 * buttons close the dialog with their own exit code, and they can first run revalidateDialog,
 * which keeps the dialog open while any check fails. doOKAction calls the commit hook before it
 * closes with OK, so subclasses apply form data at that point. showAndGetExitCode works only for
 * modal dialogs and returns whatever code the last close set.
 */
package ru.sydevex.license.checker.licensing.sm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogEarthquakeShaker;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.wm.IdeFocusManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.sydevex.license.checker.util.SSwingUtil;

public abstract class HDialogWrapper extends DialogWrapper {

    @NotNull
    protected final Project project;

    protected HDialogWrapper(@NotNull Project project) {
        // The true flag is DialogWrapper's canBeParent, so dialogs opened from this one can use it
        // as their parent.
        super(project, true);
        this.project = project;
    }

    /**
     * A button action bound to a fixed exit code; showAndGetExitCode returns that code after this
     * action closes the dialog.
     */
    protected class SimpleAction extends DialogWrapperAction {
        private final int exitCode;
        /**
         * Defaults to false; it is protected so a subclass can turn validation on after it builds
         * the action.
         */
        protected boolean isStartValidate = false;

        public SimpleAction(String name, int exitCode) {
            super(name);
            this.exitCode = exitCode;
        }

        public SimpleAction(@NotNull String name, int exitCode, boolean isStartValidate) {
            this(name, exitCode);
            this.isStartValidate = isStartValidate;
        }

        public int getExitCode() {
            return exitCode;
        }

        @Override
        protected void doAction(ActionEvent e) {
            // revalidateDialog returns true when input is invalid, so this early return keeps the
            // dialog open and shows the errors, with a shake.
            if (isStartValidate && revalidateDialog(true)) {
                return;
            }
            // If validation is off or passes, the dialog closes with this action's code, for
            // example a custom retry code instead of OK or cancel.
            close(this.exitCode);
        }
    }

    /**
     * @return true в случае невалидности введённых данных, тогда же происходит показ валидации
     */
    protected boolean revalidateDialog(boolean withShake) {
        // doValidateAll collects every problem, but only the first one decides where focus goes.
        final List<ValidationInfo> infoList = doValidateAll();

        if (!infoList.isEmpty()) {
            ValidationInfo info = infoList.getFirst();

            // Focus moves only to a visible component, because a hidden field cannot take input.
            if (info.component != null && info.component.isVisible()) {
                IdeFocusManager.getInstance(null).requestFocus(info.component, true);
            }

            if (withShake) {
                DialogEarthquakeShaker.shake(getPeer().getWindow());
            }

            // From here on the dialog re-runs validation as the user edits, so the error marks
            // clear once the input is fixed.
            startTrackingValidation();
            return true;
        }
        return false;
    }

    /** Show modal dialog and return the dialog code. Blocks the caller till the dialog is closed. */
    public int showAndGetExitCode() {
        // For a non-modal dialog, show() returns at once and the exit code would not be set yet,
        // so such a call fails fast.
        if (!isModal()) {
            throw new IllegalStateException("The showAndGetExitCode() method is for modal dialogs only");
        }

        show();
        return getExitCode();
    }

    public void setWidth(int width) {
        // Only the width changes; the current height is kept.
        setSize(width, getSize().height);
    }

    @Override
    protected void doOKAction() {
        // Skips OK when the action is disabled, for example when Enter is pressed while OK is
        // greyed out. commit runs before close, so the model is updated before the caller sees OK.
        if (getOKAction().isEnabled()) {
            commit();
            close(OK_EXIT_CODE);
        }
    }

    /** Applies the current form data to the model before the dialog closes with OK. */
    protected void commit() {}

    public void updateSizeDialog() {
        // Re-fits the window height through the shared Swing helper, for use after the content
        // changes size.
        final Window window = getWindow();
        SSwingUtil.packWindowHeight(window);
    }
}
