// Stand-in for the IntelliJ Platform: message boxes; each is printed and answered from the host's answer queue.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.util.List;

public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    public static String getOkButton() { return "OK"; }
    public static String getCancelButton() { return "Cancel"; }
    public static String getYesButton() { return "Yes"; }
    public static String getNoButton() { return "No"; }

    /**
     * These four icon getters return null in this stub, unlike the platform, which returns its
     * standard message icons.
     */
    public static Icon getErrorIcon() { return null; }
    public static Icon getWarningIcon() { return null; }
    public static Icon getInformationIcon() { return null; }
    public static Icon getQuestionIcon() { return null; }

    private static void inform(String kind, String message, String title) {
        HostQuestions.ask(kind, title, message, List.of(getOkButton()));
    }

    public static void showErrorDialog(Project project, String message, String title) { inform("error", message, title); }
    public static void showErrorDialog(String message, String title) { inform("error", message, title); }
    public static void showWarningDialog(Project project, String message, String title) { inform("warning", message, title); }
    public static void showWarningDialog(String message, String title) { inform("warning", message, title); }
    public static void showInfoMessage(Project project, String message, String title) { inform("info", message, title); }
    public static void showInfoMessage(String message, String title) { inform("info", message, title); }

    /** The index of the chosen option, -1 when cancelled. */
    public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
        return HostQuestions.choose("dialog", title, message, List.of(options));
    }

    /** The index of the chosen option, -1 when cancelled. */
    public static int showIdeaMessageDialog(Project project, String message, String title, String[] options, int defaultOptionIndex,
                                            Icon icon, DialogWrapper.DoNotAskOption doNotAskOption) {
        return showDialog(project, message, title, options, defaultOptionIndex, icon);
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        return showYesNoDialog(project, message, title, getYesButton(), getNoButton(), icon);
    }

    public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText, Icon icon) {
        int i = HostQuestions.choose("yes/no", title, message, List.of(yesText, noText));
        return i == 0 ? YES : NO;
    }

    public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon) {
        return showYesNoDialog(null, message, title, yesText, noText, icon);
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        return showYesNoDialog(null, message, title, icon);
    }

    public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
        int i = HostQuestions.choose("ok/cancel", title, message, List.of(okText, cancelText));
        return i == 0 ? OK : CANCEL;
    }

    public static int showOkCancelDialog(String message, String title, String okText, String cancelText, Icon icon) {
        return showOkCancelDialog(null, message, title, okText, cancelText, icon);
    }

    /** The typed text, null when cancelled. */
    public static String showInputDialog(Project project, String message, String title, Icon icon) {
        return HostQuestions.ask("input", title, message, List.of());
    }

    /**
     * The initial value is only appended to the message in this stub, so it is never the answer.
     * An answer the validator rejects is returned as null, like a cancel; the platform keeps the
     * dialog open until the text passes or the user cancels.
     */
    public static String showInputDialog(Project project, String message, String title, Icon icon, String initialValue, InputValidator validator) {
        String answer = HostQuestions.ask("input", title, message + (initialValue == null ? "" : " (initial: " + initialValue + ")"), List.of());
        if (answer == null) return null;
        if (validator != null && !validator.checkInput(answer)) return null;
        return answer;
    }
}
