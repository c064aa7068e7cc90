// Stand-in for the IntelliJ Platform: a document listener told of changes before those of lower priority.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.event.DocumentListener;

public interface PrioritizedDocumentListener extends DocumentListener {
    int getPriority();
}
