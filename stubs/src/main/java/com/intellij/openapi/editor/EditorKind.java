// Stand-in for the IntelliJ Platform: what an editor is used for.
package com.intellij.openapi.editor;

/**
 * This has fewer kinds than the platform's enum, which also has CONSOLE and PREVIEW.
 */
public enum EditorKind { MAIN_EDITOR, DIFF, UNTYPED }
