/*
 * Gives static access to localized strings in messages.MainBundle through one DynamicBundle.
 * message looks up a key and fills in parameters. The Common overload turns an enum constant into
 * its lowercase key, and title adds a trailing colon.
 */
package ru.sydevex.license.checker.licensing.sm;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.util.Locale;

public final class MainResourceBundle {
    @NonNls private static final String BUNDLE = "messages.MainBundle";
    /**
     * DynamicBundle loads the bundle through this class's class loader.
     */
    private static final DynamicBundle INSTANCE = new DynamicBundle(MainResourceBundle.class, BUNDLE);

    private MainResourceBundle() {}

    @Nls
    @NotNull
    public static String message(
            @NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
            @NotNull Object... params
    ) {
        return INSTANCE.getMessage(key, params);
    }

    @Nls
    @NotNull
    public static String message(@NotNull Common common, @NotNull Object... params) {
        return message(common.name().toLowerCase(Locale.ROOT), params);
    }

    @Nls
    @NotNull
    public static String title(
            @NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
            @NotNull Object... params
    ) {
        // Example: a message "License key" becomes the label "License key:".
        return message(key, params) + ":";
    }

    /**
     * Each constant needs a matching lowercase key in the bundle, because message(Common) builds
     * the key from the constant's name.
     */
    public enum Common {
        OK, CANCEL, YES, NO, NEW, OPEN, EDIT, COPY, REMOVE, APPLY, DISCARD, ADD, DELETE,
        SAVE, DONT_SAVE, CREATE, IDE, DONE, WARNING, CONTINUE,
        VALIDATION_ERROR
    }
}
