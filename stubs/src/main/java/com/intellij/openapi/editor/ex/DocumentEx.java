// Stand-in for the IntelliJ Platform: the document's wider interface.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
}
