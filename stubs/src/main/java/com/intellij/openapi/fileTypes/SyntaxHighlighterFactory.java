// Stand-in for the IntelliJ Platform: gives the syntax highlighter of a language (plugin.xml lang.syntaxHighlighterFactory).
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class SyntaxHighlighterFactory {
    public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);
}
