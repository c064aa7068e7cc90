// Stand-in for the IntelliJ Platform: a list popup step over given values.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
    private final String title;
    private final List<T> values;
    private Runnable finalRunnable;

    public BaseListPopupStep(String title, List<? extends T> values) {
        this.title = title;
        this.values = new ArrayList<>(values);
    }

    @SafeVarargs
    public BaseListPopupStep(String title, T... values) { this(title, List.of(values)); }

    @Override public String getTitle() { return title; }

    @Override public List<T> getValues() { return values; }

    @Override public String getTextFor(T value) { return String.valueOf(value); }

    @Override public Icon getIconFor(T value) { return null; }

    @Override public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) { return FINAL_CHOICE; }

    /** Runs [runnable] once the popup has closed. */
    public PopupStep<?> doFinalStep(Runnable runnable) {
        finalRunnable = runnable;
        return FINAL_CHOICE;
    }

    @Override public Runnable getFinalRunnable() { return finalRunnable; }
}
