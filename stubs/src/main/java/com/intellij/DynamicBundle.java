// Stand-in for the IntelliJ Platform: a message bundle read from a .properties resource of the caller's class loader.
package com.intellij;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DynamicBundle {
    private final Class<?> bundleClass;
    private final String pathToBundle;
    private volatile ResourceBundle bundle;

    public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
        this.bundleClass = bundleClass;
        this.pathToBundle = pathToBundle;
    }

    public String getMessage(String key, Object... params) {
        ResourceBundle b = bundle;
        if (b == null) bundle = b = ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), bundleClass.getClassLoader());
        String value;
        try {
            value = b.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        return params.length == 0 ? value : MessageFormat.format(value, params);
    }
}
