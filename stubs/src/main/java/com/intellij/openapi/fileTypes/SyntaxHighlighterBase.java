// Stand-in for the IntelliJ Platform: base of syntax highlighters.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
    /** One key as an array, or none for null. */
    protected static TextAttributesKey[] pack(TextAttributesKey key) {
        return key == null ? TextAttributesKey.EMPTY_ARRAY : new TextAttributesKey[]{key};
    }
}
