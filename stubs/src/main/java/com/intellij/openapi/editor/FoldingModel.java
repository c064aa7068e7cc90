// Stand-in for the IntelliJ Platform: an editor's fold regions.
package com.intellij.openapi.editor;

public interface FoldingModel {
    FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText);
    void removeFoldRegion(FoldRegion region);
    FoldRegion[] getAllFoldRegions();
    boolean isOffsetCollapsed(int offset);
    FoldRegion getCollapsedRegionAtOffset(int offset);
    void runBatchFoldingOperation(Runnable operation);
}
