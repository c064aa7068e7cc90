package ru.sydevex.html

/**
 * A JCEF editor tab showing the given HTML page.
 */
class HtmlCefEditorModel(val html: String) : CefEditorModel()
