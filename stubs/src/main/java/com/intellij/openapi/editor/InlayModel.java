// Stand-in for the IntelliJ Platform: an editor's inlays, moving with edits.
package com.intellij.openapi.editor;

import java.util.List;

public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove, int priority, T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

    List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);
}
