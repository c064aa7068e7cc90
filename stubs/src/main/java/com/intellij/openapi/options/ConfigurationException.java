// Stand-in for the IntelliJ Platform: settings a page refuses to apply.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) { super(message); }
}
