// Stand-in for the IntelliJ Platform: checks what was typed into an input dialog.
package com.intellij.openapi.ui;

public interface InputValidator {
    boolean checkInput(String inputString);

    default boolean canClose(String inputString) { return checkInput(inputString); }
}
