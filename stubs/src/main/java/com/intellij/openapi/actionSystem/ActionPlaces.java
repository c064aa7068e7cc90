// Stand-in for the IntelliJ Platform: names of places actions are invoked from.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
    public static final String UNKNOWN = "unknown";
    public static final String MAIN_MENU = "MainMenu";
    public static final String EDITOR_POPUP = "EditorPopup";
    public static final String EDITOR_TOOLBAR = "EditorToolbar";
    public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
    public static final String NOTIFICATION = "Notification";
    public static final String STATUS_BAR_PLACE = "StatusBarPlace";

    private ActionPlaces() {}
}
