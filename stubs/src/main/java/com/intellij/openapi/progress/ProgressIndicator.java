// Stand-in for the IntelliJ Platform: the progress of a running process (text, fraction, cancellation).
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void start();
    void stop();
    boolean isRunning();
    void cancel();
    boolean isCanceled();
    void checkCanceled();
    String getText();
    void setText(String text);
    String getText2();
    void setText2(String text);
    double getFraction();
    void setFraction(double fraction);
    boolean isIndeterminate();
    void setIndeterminate(boolean indeterminate);
}
