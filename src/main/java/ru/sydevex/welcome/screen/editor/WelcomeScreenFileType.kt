/*
 * Defines the one file type that marks welcome files, so they and their editors can be recognized;
 * the private constructor makes INSTANCE the only instance.
 */
package ru.sydevex.welcome.screen.editor

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.ex.FakeFileType
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class WelcomeScreenFileType private constructor() : FakeFileType() {
    override fun getName(): String = "WelcomeScreen"

    override fun getDescription(): String = ""

    override fun isMyFileType(file: VirtualFile): Boolean = file is WelcomeScreenFile
    override fun getIcon(): Icon = AllIcons.Nodes.PpWeb

    companion object {
        val INSTANCE = WelcomeScreenFileType()
        /**
         * Matches by the file's reported type, while isMyFileType matches by class.
         */
        fun isMyFile(file: VirtualFile): Boolean = file.fileType is WelcomeScreenFileType
        fun isMyEditor(editor: FileEditor): Boolean = isMyFile(editor.file)
    }
}
