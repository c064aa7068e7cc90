// Stand-in for the IntelliJ Platform: the host's table (a plain Swing table).
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    public JBTable(TableModel model) {
        super(model);
    }

    /** Whether both the horizontal and the vertical grid lines are shown. */
    public boolean getShowGrid() {
        return getShowHorizontalLines() && getShowVerticalLines();
    }
}
