// Stand-in for the IntelliJ Platform: when an invokeLater runnable may run; the stand-in runs all of them in order on the EDT.
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");
    private static final ModalityState ANY = new ModalityState("ANY");
    private final String name;

    private ModalityState(String name) { this.name = name; }

    public static ModalityState nonModal() { return NON_MODAL; }
    public static ModalityState any() { return ANY; }
    /**
     * This always gives non-modal. The platform's version depends on the calling thread and the
     * modal dialogs that are open.
     */
    public static ModalityState defaultModalityState() { return NON_MODAL; }

    @Override public String toString() { return name; }
}
