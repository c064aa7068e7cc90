// Stand-in for the IntelliJ Platform: the application (services, message bus, EDT and pooled threads).
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
    boolean isUnitTestMode();

    boolean isHeadlessEnvironment();

    boolean isCommandLine();

    boolean isDispatchThread();

    boolean isReadAccessAllowed();

    boolean isWriteAccessAllowed();

    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeLater(Runnable runnable, Condition<?> expired);

    void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired);

    void invokeAndWait(Runnable runnable);

    void invokeAndWait(Runnable runnable, ModalityState state);

    Future<?> executeOnPooledThread(Runnable action);

    <T> Future<T> executeOnPooledThread(Callable<T> action);

    void runWriteAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    void exit();

    void exit(boolean force, boolean exitConfirmed, boolean restart);
}
