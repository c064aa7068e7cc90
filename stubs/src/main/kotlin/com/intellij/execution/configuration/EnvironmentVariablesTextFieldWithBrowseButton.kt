// Stand-in for the IntelliJ Platform: a field for environment variables, typed as `NAME=value;NAME2=value2`.
package com.intellij.execution.configuration

import com.intellij.openapi.ui.TextFieldWithBrowseButton

open class EnvironmentVariablesTextFieldWithBrowseButton : TextFieldWithBrowseButton() {
    /** The variables the text names, in order; setting them rewrites the text. */
    var envs: Map<String, String>
        get() = text.split(';').map { it.trim() }.filter { it.contains('=') }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=') }
        set(value) {
            text = value.entries.joinToString(";") { "${it.key}=${it.value}" }
        }
}
