// Stand-in for the IntelliJ Platform: an editor's caret(s); the stand-in has one.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.CaretListener;

import java.util.List;

public interface CaretModel {
    Caret getPrimaryCaret();
    Caret getCurrentCaret();
    List<Caret> getAllCarets();
    int getCaretCount();
    int getOffset();
    void moveToOffset(int offset);
    LogicalPosition getLogicalPosition();
    void moveToLogicalPosition(LogicalPosition pos);
    void addCaretListener(CaretListener listener);
    void addCaretListener(CaretListener listener, Disposable parentDisposable);
    void removeCaretListener(CaretListener listener);
}
