// Stand-in for the IntelliJ Platform: when several actions share a shortcut, puts some first (actionPromoter extension).
package com.intellij.openapi.actionSystem;

import java.util.List;

public interface ActionPromoter {
    /** The actions to try first, in order; null to leave [actions] as they are. */
    default List<AnAction> promote(List<? extends AnAction> actions, DataContext context) { return null; }
}
