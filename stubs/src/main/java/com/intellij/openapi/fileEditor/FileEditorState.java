// Stand-in for the IntelliJ Platform: a file editor's restorable state.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
    FileEditorState INSTANCE = (otherState, level) -> true;

    boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
