// Stand-in for the IntelliJ Platform: code run under the read lock (the stand-in's reads need no lock, see
// Application.isReadAccessAllowed).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class ReadAction {
    private ReadAction() {}

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }
}
