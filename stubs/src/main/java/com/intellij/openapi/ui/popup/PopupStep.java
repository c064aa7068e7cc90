// Stand-in for the IntelliJ Platform: one step of a popup; choosing may lead to a further step.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
    PopupStep<?> FINAL_CHOICE = null;

    String getTitle();

    PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

    default boolean hasSubstep(T selectedValue) { return false; }

    default void canceled() {}

    default Runnable getFinalRunnable() { return null; }
}
