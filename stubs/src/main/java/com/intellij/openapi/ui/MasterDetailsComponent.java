// Stand-in for the IntelliJ Platform: a settings page with a tree of named objects (with add/delete actions) and
// the selected object's page beside it; apply and reset go to every node's page.
package com.intellij.openapi.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class MasterDetailsComponent implements Configurable {
    protected final MyNode myRoot = new MyNode(null);
    protected final Tree myTree = new Tree();
    /** Shows the nodes' names again (after one was renamed). */
    protected final Runnable TREE_UPDATER = this::nodesChanged;

    private final JPanel details = new JPanel(new BorderLayout());
    /** The pages as of the last reset or apply; a different list means nodes were added or removed. */
    private List<NamedConfigurable<?>> stored = List.of();

    protected void initTree() {
        myTree.setModel(new DefaultTreeModel(myRoot));
        myTree.setRootVisible(false);
        myTree.addTreeSelectionListener(e -> showSelected());
    }

    protected ArrayList<AnAction> createActions(boolean fromPopup) { return null; }

    protected boolean wasObjectStored(Object editableObject) { return false; }

    @Override
    public JComponent createComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        // Actions become a row of plain buttons here, and createActions is never called with true,
        // unlike the platform, which puts the actions in an action toolbar and in a context menu
        // on the tree.
        List<AnAction> actions = createActions(false);
        if (actions != null) {
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (AnAction action : actions) {
                JButton button = new JButton(action.getTemplateText());
                button.addActionListener(e -> perform(action, button));
                bar.add(button);
            }
            panel.add(bar, BorderLayout.NORTH);
        }
        panel.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(myTree), details), BorderLayout.CENTER);
        return panel;
    }

    private static void perform(AnAction action, JComponent source) {
        AnActionEvent e = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(source));
        action.update(e);
        if (e.getPresentation().isEnabled()) action.actionPerformed(e);
    }

    protected void addNode(MyNode node, MyNode parent) {
        parent.add(node);
        if (myTree.getModel() instanceof DefaultTreeModel model && model.getRoot() == myRoot) model.nodeStructureChanged(parent);
    }

    protected void selectNodeInTree(DefaultMutableTreeNode node) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        showSelected();
    }

    private void showSelected() {
        details.removeAll();
        TreePath path = myTree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof MyNode node && node.getConfigurable() != null) {
            details.add(node.getConfigurable().createComponent(), BorderLayout.CENTER);
        }
        details.revalidate();
        details.repaint();
    }

    private void nodesChanged() {
        if (myTree.getModel() instanceof DefaultTreeModel model && model.getRoot() == myRoot) {
            for (int i = 0; i < myRoot.getChildCount(); i++) model.nodeChanged(myRoot.getChildAt(i));
        }
    }

    private List<NamedConfigurable<?>> pages() {
        List<NamedConfigurable<?>> list = new ArrayList<>();
        for (int i = 0; i < myRoot.getChildCount(); i++) {
            if (myRoot.getChildAt(i) instanceof MyNode node && node.getConfigurable() != null) list.add(node.getConfigurable());
        }
        return list;
    }

    @Override
    public boolean isModified() {
        if (!pages().equals(stored)) return true;
        for (NamedConfigurable<?> page : stored) if (page.isModified()) return true;
        return false;
    }

    @Override
    public void apply() throws ConfigurationException {
        for (NamedConfigurable<?> page : pages()) if (page.isModified()) page.apply();
        stored = pages();
    }

    @Override
    public void reset() {
        for (NamedConfigurable<?> page : pages()) page.reset();
        stored = pages();
        nodesChanged();
    }

    @Override
    public void disposeUIResources() {
        for (NamedConfigurable<?> page : pages()) page.disposeUIResources();
        details.removeAll();
    }

    /** A tree node for one named object's page. */
    public static class MyNode extends DefaultMutableTreeNode {
        public MyNode(NamedConfigurable<?> configurable) { super(configurable); }

        public NamedConfigurable<?> getConfigurable() { return (NamedConfigurable<?>) getUserObject(); }

        public String getDisplayName() { return getConfigurable() == null ? "" : getConfigurable().getDisplayName(); }

        @Override public String toString() { return getDisplayName(); }
    }

    /** Removes the selected nodes; enabled when [availableCondition] holds for them. */
    public class MyDeleteAction extends AnAction {
        private final Predicate<Object[]> availableCondition;

        public MyDeleteAction(Predicate<Object[]> availableCondition) {
            super("Delete", "Delete the selected items", null);
            this.availableCondition = availableCondition;
        }

        private Object[] selected() {
            TreePath[] paths = myTree.getSelectionPaths();
            if (paths == null) return new Object[0];
            Object[] nodes = new Object[paths.length];
            for (int i = 0; i < paths.length; i++) nodes[i] = paths[i].getLastPathComponent();
            return nodes;
        }

        @Override
        public void update(AnActionEvent e) {
            Object[] nodes = selected();
            e.getPresentation().setEnabled(nodes.length > 0 && availableCondition.test(nodes));
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            for (Object o : selected()) {
                if (o instanceof MyNode node && node.getParent() != null) {
                    node.removeFromParent();
                    if (node.getConfigurable() != null) node.getConfigurable().disposeUIResources();
                }
            }
            if (myTree.getModel() instanceof DefaultTreeModel model) model.reload();
            if (myRoot.getChildCount() > 0) selectNodeInTree((DefaultMutableTreeNode) myRoot.getChildAt(0));
            else showSelected();
        }
    }
}
