// Stand-in for the IntelliJ Platform: a PSI element that wraps a syntax tree node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class ASTWrapperPsiElement extends UserDataHolderBase implements PsiElement {
    private final ASTNode node;

    public ASTWrapperPsiElement(ASTNode node) { this.node = node; }

    @Override public ASTNode getNode() { return node; }

    @Override public Language getLanguage() { return node.getElementType().getLanguage(); }

    @Override public String getText() { return node.getText(); }

    @Override public TextRange getTextRange() { return node.getTextRange(); }

    @Override public PsiElement getParent() {
        ASTNode parent = node.getTreeParent();
        return parent == null ? null : parent.getPsi();
    }

    @Override public PsiElement[] getChildren() { return childrenOf(node); }

    @Override public PsiFile getContainingFile() {
        ASTNode n = node;
        while (n.getTreeParent() != null) n = n.getTreeParent();
        // Gives null when the tree's root is not a file, where the platform throws
        // PsiInvalidElementAccessException.
        return n.getPsi() instanceof PsiFile file ? file : null;
    }

    @Override public Project getProject() {
        PsiFile file = getContainingFile();
        return file == null ? null : file.getProject();
    }

    /** Changes the file's text and gives the element of the same type that starts where this one did. */
    @Override public PsiElement replace(PsiElement newElement) {
        if (!(getContainingFile() instanceof PsiFileBase file)) throw new UnsupportedOperationException("Not in a file: " + this);
        int start = getTextRange().getStartOffset();
        file.replaceText(getTextRange(), newElement.getText());
        // Returns the element of this one's type at the old start, or null if the new text parses
        // otherwise; the platform returns the inserted element.
        return file.findElementAt(start, node.getElementType());
    }

    static PsiElement[] childrenOf(ASTNode node) {
        List<PsiElement> out = new ArrayList<>();
        for (ASTNode c : node.getChildren()) {
            PsiElement psi = c.getPsi();
            if (psi != null) out.add(psi);
        }
        return out.toArray(new PsiElement[0]);
    }

    @Override public String toString() { return getClass().getSimpleName() + "(" + node.getElementType() + ")"; }
}
