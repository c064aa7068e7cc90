// Stand-in for the IntelliJ Platform: what a parser reads tokens from and marks syntax tree nodes with.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
    IElementType getTokenType();

    void advanceLexer();

    boolean eof();

    Marker mark();

    ASTNode getTreeBuilt();

    interface Marker {
        /** Closes the node started by this marker at the current token. */
        void done(IElementType type);
    }
}
