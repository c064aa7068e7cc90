package ru.sydevex.jupyter.platform

import com.intellij.ui.JBColor
import java.awt.Color

/** Palette for the notebook editor chrome. Theme-aware via [JBColor]. */
object NotebookColors {

    /** Background fill painted behind each code cell. */
    val codeCellBackground: JBColor = JBColor(
        Color(247, 248, 250),   // light: #F7F8FA
        Color(43, 45, 48),      // dark : #2B2D30
    )

    /** Whole-line tint of the row holding the caret. */
    val caretRow: JBColor = JBColor(
        Color(237, 243, 255),   // light: very faint blue
        Color(57, 59, 64),      // dark : just above the cell background
    )

    /** Border drawn around a cell in *command mode*: semi-transparent blue in both themes. */
    val activeCellCommand: JBColor = JBColor(
        Color(64, 131, 201, 165),
        Color(64, 131, 201, 165),
    )

    /** Border drawn around a cell the pointer is hovering: semi-transparent grey. */
    val hoverCellFrame: JBColor = JBColor(
        Color(135, 140, 148, 165),
        Color(135, 140, 148, 165),
    )

    /** 1px rule used for a cell's top divider and the table-toggle row's underline. */
    val subtleDivider: JBColor = JBColor(
        Color(217, 220, 225),
        Color(57, 59, 64),
    )

    /** Execution-label foreground for the bare-parens `[ ]` prompt. */
    val execPromptFg: JBColor = JBColor(
        Color(129, 136, 148),   // light: ~#818894
        Color(122, 126, 133),   // dark : ~#7A7E85
    )
}
