// Stand-in for the IntelliJ Platform: the part of an editor a mouse event happened in.
package com.intellij.openapi.editor.event;

/**
 * Fewer areas than the platform's enum, which also has the annotations and folding outline areas.
 */
public enum EditorMouseEventArea { EDITING_AREA, LINE_NUMBERS_AREA, LINE_MARKERS_AREA }
