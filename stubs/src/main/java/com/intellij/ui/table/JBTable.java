// Stand-in for the IntelliJ Platform: the host's table (a plain Swing table).
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    public JBTable(TableModel model) {
        super(model);
    }

    private final StatusText emptyText = new StatusText();

    /** What the table says while it has no rows. */
    public StatusText getEmptyText() { return emptyText; }

    @Override protected void paintComponent(java.awt.Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 && emptyText.getText() != null) {
            g.setColor(java.awt.Color.GRAY);
            // Drawn in gray at the top-left here, while the platform paints its status text
            // centred in the component.
            g.drawString(emptyText.getText(), 8, g.getFontMetrics().getAscent() + 8);
        }
    }

    /** Whether both the horizontal and the vertical grid lines are shown. */
    public boolean getShowGrid() {
        return getShowHorizontalLines() && getShowVerticalLines();
    }
}
