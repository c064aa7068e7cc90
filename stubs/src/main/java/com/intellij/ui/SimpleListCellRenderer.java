// Stand-in for the IntelliJ Platform: a list cell renderer that shows each value as a line of text.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.util.function.Function;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    /** A renderer showing [nullValue] for null and [getter]'s text for any other value. */
    public static <T> SimpleListCellRenderer<T> create(String nullValue, Function<? super T, String> getter) {
        return new SimpleListCellRenderer<T>() {
            @Override
            public void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
                setText(value == null ? nullValue : getter.apply(value));
            }
        };
    }

    public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        setText("");
        setIcon(null);
        // This stub only clears text and icon before customizing, while the platform's renderer
        // also applies selection colours, font and border.
        customize(list, value, index, isSelected, cellHasFocus);
        return this;
    }
}
