// Stand-in for the IntelliJ Platform: code run under the write lock (Application.runWriteAction).
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
    private WriteAction() {}

    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        Throwable[] failure = new Throwable[1];
        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null) throw (E) failure[0];
    }
}
