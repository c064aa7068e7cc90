// Stand-in for the IntelliJ Platform: the tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
    private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {}

    public static Disposable newDisposable() {
        return newDisposable("newDisposable");
    }

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override public void dispose() {}
            @Override public String toString() { return debugName; }
        };
    }

    public static void register(Disposable parent, Disposable child) {
        synchronized (Disposer.class) {
            if (disposed.contains(parent)) throw new com.intellij.util.IncorrectOperationException("Parent already disposed: " + parent);
            Disposable old = parents.put(child, parent);
            if (old != null) { List<Disposable> l = children.get(old); if (l != null) l.remove(child); }
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        }
    }

    public static boolean isDisposed(Disposable d) {
        synchronized (Disposer.class) { return disposed.contains(d); }
    }

    public static void dispose(Disposable d) {
        List<Disposable> kids;
        synchronized (Disposer.class) {
            if (disposed.contains(d)) return;
            disposed.add(d);
            kids = children.remove(d);
            Disposable p = parents.remove(d);
            if (p != null) { List<Disposable> l = children.get(p); if (l != null) l.remove(d); }
        }
        if (kids != null) {
            List<Disposable> copy = new ArrayList<>(kids);
            Collections.reverse(copy);
            // An exception thrown by one child's dispose stops the remaining children and the
            // parent here; the platform's Disposer goes on disposing the others and reports the
            // failure afterwards.
            for (Disposable k : copy) dispose(k);
        }
        d.dispose();
    }
}
