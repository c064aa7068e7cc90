// Stand-in for the IntelliJ Platform: a place in a file editor (for navigation history).
package com.intellij.openapi.fileEditor

interface FileEditorLocation : Comparable<FileEditorLocation> {
    fun getEditor(): FileEditor
}
