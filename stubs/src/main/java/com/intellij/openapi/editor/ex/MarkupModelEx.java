// Stand-in for the IntelliJ Platform: the markup model's wider interface (listeners).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.editor.markup.MarkupModel;

public interface MarkupModelEx extends MarkupModel {
    void addMarkupModelListener(Disposable parentDisposable, MarkupModelListener listener);
}
