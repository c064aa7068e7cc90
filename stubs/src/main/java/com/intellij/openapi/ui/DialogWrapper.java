// Stand-in for the IntelliJ Platform: a dialog. show() prints its title and buttons, puts the real center panel in a
// window when a display is there (for screenshots), and presses the buttons the queued answers name; nothing queued = Cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private boolean resizable = true;
    private boolean undecorated;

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
        // Only doValidate() is checked here. The IDE's OK action runs doValidateAll() before
        // calling doOKAction and keeps the dialog open on any problem.
        ValidationInfo info = doValidate();
        if (info != null) {
            HostQuestions.getOut().println("  (" + info.message + ")");
            return;
        }
        if (myOKAction.isEnabled()) close(OK_EXIT_CODE);
    }

    /**
     * Closes even while the Cancel action is disabled; the IDE's version first checks that it is
     * enabled.
     */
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

    public boolean isDisposed() { return Disposer.isDisposed(disposable); }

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

    public void setResizable(boolean resizable) { this.resizable = resizable; }

    public boolean isResizable() { return resizable; }

    protected void setUndecorated(boolean undecorated) { this.undecorated = undecorated; }

    public Dimension getSize() { return window != null ? window.getSize() : size != null ? size : contentPanel.getPreferredSize(); }

    private boolean modal = true;

    /** Whether the dialog says it is modal; either way the stand-in's show() returns once the dialog is answered. */
    public boolean isModal() { return modal; }

    public void setModal(boolean modal) { this.modal = modal; }

    /**
     * A new peer on every call, wrapping null when headless or before show(); the IDE keeps one
     * peer per dialog.
     */
    public DialogWrapperPeer getPeer() { return new DialogWrapperPeer(window); }

    /** The problems the UI DSL panels in the dialog find, then doValidate()'s. */
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = new ArrayList<>();
        collectPanelProblems(contentPanel, result);
        ValidationInfo info = doValidate();
        if (info != null) result.add(info);
        return result;
    }

    private static void collectPanelProblems(Component c, List<ValidationInfo> result) {
        if (c instanceof DialogPanel panel) result.addAll(panel.validateAll());
        if (c instanceof Container container) for (Component child : container.getComponents()) collectPanelProblems(child, result);
    }

    /** Shows the problems found now, as the host shows them next to the fields. */
    protected void startTrackingValidation() {
        // Checks once; the IDE keeps checking as the fields change.
        for (ValidationInfo info : doValidateAll()) HostQuestions.getOut().println("  (" + info.message + ")");
    }

    /** The stand-in's UI DSL bindings write through at once, so there is nothing left to apply. */
    protected void applyFields() {}

    /** A "do not ask again" choice a message dialog may offer. */
    public interface DoNotAskOption {
    }

    protected abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) { super(name); }

        @Override public void actionPerformed(ActionEvent e) { doAction(e); }

        protected abstract void doAction(ActionEvent e);
    }

    /**
     * Presses the buttons the queued answers name, one per answer, until the dialog closes; no answer = Cancel.
     * The buttons are the dialog's actions and the visible buttons of its panel; an answer `label=text` types
     * the text into the field after that label (or picks that item of its combo box; `Tree=<node>` selects a tree's node); `wait <ms>` lets time pass; `screenshot <png>` paints the dialog.
     * What is queued with ModalityState.any() runs between answers, as under a modal dialog; under a non-modal one
     * all that is queued for the event thread runs, and runs on while the user waits.
     */
    public void show() {
        // The IDE shows a modal window and blocks until the user closes it. Here a display only
        // gets a window for looks and screenshots, and the loop below reads the queued answers.
        if (!GraphicsEnvironment.isHeadless()) {
            window = new JDialog((Window) null, title);
            window.setUndecorated(undecorated);
            window.setContentPane(contentPanel);
            if (size != null) window.setSize(size); else window.pack();
            window.setVisible(true);
        }
        // Choices are listed as left-side actions, then createActions(), then visible panel
        // buttons, then field=value entries, and a numeric answer indexes that list. For example,
        // with OK, Cancel and a panel button Browse, answer 2 clicks Browse and 1 runs Cancel.
        List<Action> actions = new ArrayList<>(List.of(createLeftSideActions()));
        actions.addAll(List.of(createActions()));
        while (!closed) {
            // Lets queued work run before each question, so a background task may close the dialog
            // first.
            letTimePass(0);
            if (closed) break;
            List<String> names = new ArrayList<>();
            for (Action a : actions) names.add(String.valueOf(a.getValue(Action.NAME)).replace("&", ""));
            List<String> texts = new ArrayList<>();
            List<AbstractButton> buttons = new ArrayList<>();
            Map<String, JComponent> fields = new LinkedHashMap<>();
            collectControls(contentPanel, texts, buttons, fields, new String[]{null});
            for (AbstractButton b : buttons) names.add(b.getText());
            for (String field : fields.keySet()) names.add(field + "=" + valueOf(fields.get(field)));
            String answer = HostQuestions.ask("dialog", title, String.join(" | ", texts), names);
            // With no answer left, the dialog closes as cancelled and the loop ends.
            if (answer == null) {
                doCancelAction();
                break;
            }
            int eq = answer.indexOf('=');
            // Splits at the first '=', so "Name=a=b" types "a=b" into the field named Name. An
            // unknown field name falls through to the checks below.
            JComponent field = eq < 0 ? null : fields.get(answer.substring(0, eq).trim());
            if (field != null) {
                setValue(field, answer.substring(eq + 1));
                continue;
            }
            if (answer.trim().startsWith("screenshot ")) { // the user takes a picture of the dialog as it is now
                if (window != null && size == null) window.pack(); // grown to what the panel holds now
                paintToPng(contentPanel, answer.trim().substring(11).trim());
                continue;
            }
            if (answer.trim().matches("wait \\d+")) { // the user waits, e.g. for a background task to report
                letTimePass(Long.parseLong(answer.trim().substring(5)));
                continue;
            }
            // Names match ignoring case and the first match wins; failing that, a whole number is
            // taken as the index.
            int i = names.indexOf(names.stream().filter(n -> n.equalsIgnoreCase(answer.trim())).findFirst().orElse(null));
            if (i < 0 && answer.trim().matches("\\d+")) i = Integer.parseInt(answer.trim());
            if (i < 0 || i >= actions.size() + buttons.size()) {
                HostQuestions.getOut().println("  (no such choice: " + answer + ")");
                continue;
            }
            // As on the event thread, what a button's listener throws is reported and the dialog stays open.
            try {
                if (i < actions.size()) {
                    Action chosen = actions.get(i);
                    if (chosen.isEnabled()) chosen.actionPerformed(new ActionEvent(contentPanel, ActionEvent.ACTION_PERFORMED, names.get(i)));
                } else {
                    AbstractButton button = buttons.get(i - actions.size());
                    if (button.isEnabled()) button.doClick(0);
                }
            } catch (RuntimeException | Error e) {
                System.err.println("[host] uncaught in dialog \"" + title + "\": " + e);
            }
        }
    }

    /** The visible texts, buttons and editable fields under [c], in layout order; a field is named by the label before it. */
    private static void collectControls(Component c, List<String> texts, List<AbstractButton> buttons, Map<String, JComponent> fields, String[] lastLabel) {
        if (!c.isVisible()) return;
        if (c instanceof AbstractButton b && b.getText() != null && !b.getText().isBlank()) {
            buttons.add(b);
            return;
        }
        if (c instanceof JLabel l && l.getText() != null && !l.getText().isBlank()) {
            String text = l.getText().replaceAll("<[^>]*>", "").trim();
            texts.add(text);
            // lastLabel is one shared slot, so a label names every later field until the next
            // label. For example, "<html>Name:</html>" names the next text field "Name".
            lastLabel[0] = text.replaceAll(":$", "");
        } else if (c instanceof JEditorPane pane && !pane.isEditable()) {
            texts.add(pane.getText().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (c instanceof JTextComponent field && field.isEditable()) {
            fields.put(lastLabel[0] == null ? "text" + fields.size() : lastLabel[0], field);
        } else if (c instanceof JComboBox<?> box && !box.isEditable()) {
            fields.put(lastLabel[0] == null ? "choice" + fields.size() : lastLabel[0], box);
            return;
        } else if (c instanceof JTree tree) {
            fields.put(lastLabel[0] == null ? "Tree" : lastLabel[0], tree);
        } else if (c instanceof javax.swing.JTable table) { // its rows as shown, a row's cells apart by commas
            for (int r = 0; r < table.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int col = 0; col < table.getColumnCount(); col++) cells.add(String.valueOf(table.getValueAt(r, col)));
                texts.add(String.join(", ", cells));
            }
        }
        if (c instanceof Container container) for (Component child : container.getComponents()) collectControls(child, texts, buttons, fields, lastLabel);
    }

    /** Paints [c] as it is laid out now (one in no window is laid out in a window of its own, at its preferred size) into the PNG file [path]. */
    public static void paintToPng(Component c, String path) {
        javax.swing.JFrame frame = null;
        if (!c.isDisplayable() && !GraphicsEnvironment.isHeadless()) { // e.g. an editor tab: laid out in a window, as the IDE's frame holds it
            frame = new javax.swing.JFrame();
            frame.add(c);
            frame.pack();
        }
        if (c.getWidth() <= 0 || c.getHeight() <= 0) c.setSize(c.getPreferredSize()); // not in a window: its own size
        c.validate(); // lays out what changed since, as the event queue would before painting
        try {
            if (c.getWidth() <= 0 || c.getHeight() <= 0) {
                HostQuestions.getOut().println("  (screenshot: nothing to paint)");
                return;
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            c.printAll(g);
            g.dispose();
            javax.imageio.ImageIO.write(image, "png", new java.io.File(path));
            HostQuestions.getOut().println("  (screenshot: " + path + ")");
        } catch (java.io.IOException e) {
            HostQuestions.getOut().println("  (screenshot failed: " + e + ")");
        } finally {
            if (frame != null) { frame.dispose(); frame.remove(c); } // the tab is in no window again
        }
    }

    /** A field's text, or the shown text of a combo box's selected item or a tree's selected node. */
    private static String valueOf(JComponent c) {
        if (c instanceof JTree tree) return tree.getSelectionPath() == null ? "" : String.valueOf(tree.getSelectionPath().getLastPathComponent());
        return c instanceof JComboBox<?> box ? itemText(box, box.getSelectedIndex()) : ((JTextComponent) c).getText();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String itemText(JComboBox box, int i) {
        if (i < 0) return "";
        Component shown = box.getRenderer().getListCellRendererComponent(new JList(), box.getItemAt(i), i, false, false);
        return shown instanceof JLabel l ? l.getText() : String.valueOf(box.getItemAt(i));
    }

    /** Types [text] into a field, or picks the combo box item or tree node shown as [text]. */
    private static void setValue(JComponent c, String text) {
        if (c instanceof JTextComponent field) field.setText(text);
        else if (c instanceof JComboBox<?> box) {
            for (int i = 0; i < box.getItemCount(); i++) if (itemText(box, i).equalsIgnoreCase(text.trim())) box.setSelectedIndex(i);
        } else if (c instanceof JTree tree) {
            for (int i = 0; i < tree.getRowCount(); i++) if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).equalsIgnoreCase(text.trim())) tree.setSelectionRow(i);
        }
    }

    /** Lets [ms] pass with the dialog open: a non-modal one lets the event thread run meanwhile, a modal one only what was queued with ModalityState.any(). */
    private void letTimePass(long ms) {
        // A wait of 0 still enters the secondary loop, so events already queued run. A modal
        // dialog with 0 neither sleeps nor loops and only pumps.
        if (!modal && EventQueue.isDispatchThread()) {
            java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            javax.swing.Timer timer = new javax.swing.Timer((int) ms, e -> loop.exit());
            timer.setRepeats(false);
            timer.start();
            loop.enter();
        } else if (ms > 0) {
            try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        pumpPendingEvents();
    }

    /** Runs what was queued with ModalityState.any() meanwhile: the only events that run under a modal dialog. */
    private static void pumpPendingEvents() {
        if (EventQueue.isDispatchThread() && ApplicationManager.getApplication() instanceof ApplicationImpl app) app.runAnyModality();
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }
}
