// Stand-in for the IntelliJ Platform: runs tasks and processes with a progress indicator bound to their thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;

public abstract class ProgressManager {
    public static ProgressManager getInstance() {
        return ApplicationManager.getApplication().getService(ProgressManager.class);
    }

    public static void checkCanceled() {
        ProgressIndicator indicator = getGlobalProgressIndicator();
        if (indicator != null) indicator.checkCanceled();
    }

    public static ProgressIndicator getGlobalProgressIndicator() {
        // Null when no ProgressManager service is registered; the IDE always has this service.
        return getInstance() == null ? null : getInstance().getProgressIndicator();
    }

    public abstract ProgressIndicator getProgressIndicator();

    public abstract void run(Task task);

    public abstract void runProcess(Runnable process, ProgressIndicator indicator);

    public abstract <T> T runProcess(Computable<T> process, ProgressIndicator indicator);

    public abstract <T, E extends Exception> T runProcessWithProgressSynchronously(
        ThrowableComputable<T, E> process, String progressTitle, boolean canBeCanceled, Project project) throws E;
}
