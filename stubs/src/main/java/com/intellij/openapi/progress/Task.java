// Stand-in for the IntelliJ Platform: a task run with progress; a Backgroundable one runs on a pooled thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    protected final Project myProject;
    protected String myTitle;
    private final boolean canBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        myProject = project;
        myTitle = title;
        this.canBeCancelled = canBeCancelled;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {}

    public void onCancel() {}

    public void onThrowable(Throwable error) {
        // Printed to stderr here; the IDE's default logs the error instead.
        System.err.println("[host] task \"" + myTitle + "\" failed: " + error);
        error.printStackTrace();
    }

    public void onFinished() {}

    public Project getProject() { return myProject; }

    public String getTitle() { return myTitle; }

    public void setTitle(String title) { myTitle = title; }

    public boolean isCancellable() { return canBeCancelled; }

    public void queue() { ProgressManager.getInstance().run(this); }

    public abstract static class Backgroundable extends Task {
        protected Backgroundable(Project project, String title) { this(project, title, true); }

        protected Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
    }
}
