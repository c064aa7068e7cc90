// Stand-in for the IntelliJ Platform: the highlighting passes an editor runs in the background.
package com.intellij.codeHighlighting

interface BackgroundEditorHighlighter
