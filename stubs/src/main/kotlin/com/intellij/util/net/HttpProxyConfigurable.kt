// Stand-in for the IntelliJ Platform: the HTTP proxy settings page, kept in the JVM's proxy properties that java.net uses.
package com.intellij.util.net

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class HttpProxyConfigurable : Configurable {
    private val host = JTextField()
    private val port = JTextField()

    override fun getDisplayName(): String = "HTTP Proxy"

    /**
     * Only host and port are offered in this stub, while the platform's proxy page also has proxy
     * type, auto-detection, exclusions and authentication.
     */
    override fun createComponent(): JComponent = JPanel(GridLayout(2, 2)).apply {
        add(JLabel("Host name:"))
        add(host)
        add(JLabel("Port number:"))
        add(port)
    }

    override fun isModified(): Boolean = host.text.trim() != stored("proxyHost") || port.text.trim() != stored("proxyPort")

    override fun apply() {
        if (port.text.isNotBlank() && port.text.trim().toIntOrNull() !in 1..65535) throw ConfigurationException("Invalid port: ${port.text}")
        for (scheme in listOf("http", "https")) {
            set("$scheme.proxyHost", host.text.trim())
            set("$scheme.proxyPort", port.text.trim())
        }
    }

    override fun reset() {
        host.text = stored("proxyHost")
        port.text = stored("proxyPort")
    }

    private fun stored(name: String): String = System.getProperty("http.$name") ?: ""

    private fun set(key: String, value: String) {
        if (value.isEmpty()) System.clearProperty(key) else System.setProperty(key, value)
    }
}
