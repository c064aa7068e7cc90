// Stand-in for the IntelliJ Platform: hears document changes (before and after).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
    default void beforeDocumentChange(DocumentEvent event) {}

    default void documentChanged(DocumentEvent event) {}
}
