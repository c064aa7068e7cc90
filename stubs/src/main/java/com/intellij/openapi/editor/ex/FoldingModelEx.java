// Stand-in for the IntelliJ Platform: the folding model's wider interface.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.editor.FoldingModel;

public interface FoldingModelEx extends FoldingModel {
    /** Null where the range is empty or crosses an existing region. */
    FoldRegion createFoldRegion(int startOffset, int endOffset, String placeholder, FoldingGroup group, boolean neverExpands);
}
