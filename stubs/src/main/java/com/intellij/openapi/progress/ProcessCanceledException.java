// Stand-in for the IntelliJ Platform: thrown where a cancelled process checks for cancellation.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
    public ProcessCanceledException() {}

    public ProcessCanceledException(Throwable cause) { super(cause); }
}
