// Stand-in for the IntelliJ Platform: the PSI of a file parsed by its language's parser definition.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiBuilderImpl;
import com.intellij.psi.impl.TreeNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.testFramework.LightVirtualFile;

public abstract class PsiFileBase extends UserDataHolderBase implements PsiFile {
    private final FileViewProvider viewProvider;
    private final Language language;
    private TreeNode root;
    private String parsedText;

    protected PsiFileBase(FileViewProvider viewProvider, Language language) {
        this.viewProvider = viewProvider;
        this.language = language;
    }

    @Override public FileViewProvider getViewProvider() { return viewProvider; }

    @Override public VirtualFile getVirtualFile() { return viewProvider.getVirtualFile(); }

    @Override public Project getProject() { return viewProvider.getProject(); }

    @Override public Language getLanguage() { return language; }

    @Override public abstract FileType getFileType();

    @Override public PsiElement getParent() { return null; }

    @Override public PsiFile getContainingFile() { return this; }

    @Override public String getText() { return viewProvider.getContents().toString(); }

    @Override public TextRange getTextRange() { return new TextRange(0, getText().length()); }

    /** Parsed again whenever the text has changed since. */
    @Override public synchronized ASTNode getNode() {
        String text = getText();
        // Any text change rebuilds the whole tree, so elements taken earlier keep pointing into
        // the old one; the platform reparses incrementally and keeps unchanged elements.
        if (root == null || !text.equals(parsedText)) {
            ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
            if (definition == null) throw new IllegalStateException("No parser definition for " + language);
            root = PsiBuilderImpl.parse(definition, getProject(), text);
            root.bindFile(this);
            parsedText = text;
        }
        return root;
    }

    @Override public PsiElement[] getChildren() { return ASTWrapperPsiElement.childrenOf(getNode()); }

    @Override public PsiElement replace(PsiElement newElement) { throw new UnsupportedOperationException("A file is not replaced"); }

    /** Puts [text] in place of [range]: in the file's document when it has one, else in the light file's content. */
    void replaceText(TextRange range, String text) {
        VirtualFile file = getVirtualFile();
        var document = file == null ? null : FileDocumentManager.getInstance().getDocument(file);
        if (document != null) {
            document.replaceString(range.getStartOffset(), range.getEndOffset(), text);
        } else if (file instanceof LightVirtualFile light) {
            String old = light.getContent().toString();
            light.setContent(this, old.substring(0, range.getStartOffset()) + text + old.substring(range.getEndOffset()), true);
        } else {
            throw new UnsupportedOperationException("Cannot change " + file);
        }
    }

    PsiElement findElementAt(int start, IElementType type) {
        ASTNode found = find(getNode(), start, type);
        return found == null ? null : found.getPsi();
    }

    private static ASTNode find(ASTNode node, int start, IElementType type) {
        if (node.getElementType() == type && node.getStartOffset() == start) return node;
        for (ASTNode c : node.getChildren()) {
            ASTNode f = find(c, start, type);
            if (f != null) return f;
        }
        return null;
    }

    @Override public String toString() { return getClass().getSimpleName() + ":" + (getVirtualFile() == null ? "" : getVirtualFile().getName()); }
}
