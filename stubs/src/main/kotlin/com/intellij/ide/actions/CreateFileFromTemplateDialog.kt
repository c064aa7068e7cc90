// Stand-in for the IntelliJ Platform: the "New file from template" dialog: a title and the kinds of file to choose from.
package com.intellij.ide.actions

import javax.swing.Icon

class CreateFileFromTemplateDialog private constructor() {
    interface Builder {
        fun setTitle(title: String): Builder

        /** A kind of file, made from the internal file template [templateName]. */
        fun addKind(kind: String, icon: Icon?, templateName: String): Builder
    }
}
