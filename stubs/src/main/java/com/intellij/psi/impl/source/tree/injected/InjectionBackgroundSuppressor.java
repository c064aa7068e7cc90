// Stand-in for the IntelliJ Platform: marks injection hosts whose injected ranges get no background.
package com.intellij.psi.impl.source.tree.injected;

public interface InjectionBackgroundSuppressor {
}
