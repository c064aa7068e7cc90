// Stand-in for the IntelliJ Platform: showing a file in the system file manager; the stand-in host prints it.
package com.intellij.ide.actions

import com.intellij.openapi.ui.HostQuestions
import java.nio.file.Path

object RevealFileAction {
    @JvmStatic
    fun openFile(file: Path) {
        HostQuestions.out.println("reveal in file manager: $file")
    }
}
