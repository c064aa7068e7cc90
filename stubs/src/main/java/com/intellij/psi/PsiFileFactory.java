// Stand-in for the IntelliJ Platform: makes PSI files from text (in memory).
package com.intellij.psi;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.SingleRootFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;

public final class PsiFileFactory {
    private final Project project;

    private PsiFileFactory(Project project) { this.project = project; }

    /**
     * A new factory comes back on every call, while the platform returns the project's single
     * service.
     */
    public static PsiFileFactory getInstance(Project project) { return new PsiFileFactory(project); }

    /** Null when the file type has no language or the language no parser definition. */
    public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
        if (!(fileType instanceof LanguageFileType languageType)) return null;
        ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(languageType.getLanguage());
        if (definition == null) return null;
        return definition.createFile(new SingleRootFileViewProvider(project, new LightVirtualFile(name, fileType, text)));
    }
}
