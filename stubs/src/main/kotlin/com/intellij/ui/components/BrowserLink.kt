// Stand-in for the IntelliJ Platform: a link that opens a URL in the browser.
package com.intellij.ui.components

import com.intellij.ide.BrowserUtil

open class BrowserLink(text: String, val url: String) : ActionLink(text, { BrowserUtil.browse(url) })
