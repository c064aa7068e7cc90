// Stand-in for the IntelliJ Platform: a dialog. show() prints its title and buttons, puts the real center panel in a
// window when a display is there (for screenshots), and presses the buttons the queued answers name; nothing queued = Cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
    public static final int NEXT_USER_EXIT_CODE = 2;

    protected final Action myOKAction = new AbstractAction("OK") {
        @Override public void actionPerformed(ActionEvent e) { doOKAction(); }
    };
    protected final Action myCancelAction = new AbstractAction("Cancel") {
        @Override public void actionPerformed(ActionEvent e) { doCancelAction(); }
    };

    private final Project project;
    private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JRootPane rootPane = new JRootPane();
    private String title = "";
    private int exitCode = CANCEL_EXIT_CODE;
    private boolean closed;
    private JDialog window;
    private Dimension size;

    protected DialogWrapper(Project project, boolean canBeParent) { this.project = project; }

    protected DialogWrapper(Project project) { this(project, true); }

    protected DialogWrapper(boolean canBeParent) { this(null, canBeParent); }

    protected abstract JComponent createCenterPanel();

    protected JComponent createNorthPanel() { return null; }

    protected JComponent createSouthPanel() { return null; }

    protected void init() {
        JComponent north = createNorthPanel();
        JComponent center = createCenterPanel();
        JComponent south = createSouthPanel();
        if (north != null) contentPanel.add(north, BorderLayout.NORTH);
        if (center != null) contentPanel.add(center, BorderLayout.CENTER);
        if (south != null) contentPanel.add(south, BorderLayout.SOUTH);
    }

    protected Action[] createActions() { return new Action[]{getOKAction(), getCancelAction()}; }

    protected Action[] createLeftSideActions() { return new Action[0]; }

    public Action getOKAction() { return myOKAction; }

    public Action getCancelAction() { return myCancelAction; }

    protected void setOKButtonText(String text) { myOKAction.putValue(Action.NAME, text); }

    protected void setCancelButtonText(String text) { myCancelAction.putValue(Action.NAME, text); }

    protected void setOKActionEnabled(boolean enabled) { myOKAction.setEnabled(enabled); }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public Project getProject() { return project; }

    protected ValidationInfo doValidate() { return null; }

    protected void doOKAction() {
        ValidationInfo info = doValidate();
        if (info != null) {
            HostQuestions.getOut().println("  (" + info.message + ")");
            return;
        }
        if (myOKAction.isEnabled()) close(OK_EXIT_CODE);
    }

    public void doCancelAction() { close(CANCEL_EXIT_CODE); }

    public void close(int exitCode) {
        if (closed) return;
        closed = true;
        this.exitCode = exitCode;
        if (window != null) window.dispose();
        dispose();
    }

    protected void dispose() { Disposer.dispose(disposable); }

    public Disposable getDisposable() { return disposable; }

    public int getExitCode() { return exitCode; }

    public boolean isOK() { return exitCode == OK_EXIT_CODE; }

    public boolean isShowing() { return !closed && window != null && window.isShowing(); }

    public JComponent getContentPanel() { return contentPanel; }

    public JComponent getContentPane() { return contentPanel; }

    public JRootPane getRootPane() { return window != null ? window.getRootPane() : rootPane; }

    public Window getWindow() { return window; }

    public JComponent getPreferredFocusedComponent() { return null; }

    protected String getDimensionServiceKey() { return null; }

    public void setSize(int width, int height) { size = new Dimension(width, height); }

    public void pack() { if (window != null) window.pack(); }

    public void setResizable(boolean resizable) {}

    /** Presses the buttons the queued answers name, one per answer, until the dialog closes; no answer = Cancel. */
    public void show() {
        if (!GraphicsEnvironment.isHeadless()) {
            window = new JDialog((Window) null, title);
            window.setContentPane(contentPanel);
            if (size != null) window.setSize(size); else window.pack();
            window.setVisible(true);
        }
        List<Action> actions = new ArrayList<>(List.of(createLeftSideActions()));
        actions.addAll(List.of(createActions()));
        List<String> names = new ArrayList<>();
        for (Action a : actions) names.add(String.valueOf(a.getValue(Action.NAME)).replace("&", ""));
        while (!closed) {
            int i = HostQuestions.choose("dialog", title, "", names);
            if (i < 0) {
                doCancelAction();
                break;
            }
            Action chosen = actions.get(i);
            if (chosen.isEnabled()) chosen.actionPerformed(new ActionEvent(contentPanel, ActionEvent.ACTION_PERFORMED, names.get(i)));
        }
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }
}
