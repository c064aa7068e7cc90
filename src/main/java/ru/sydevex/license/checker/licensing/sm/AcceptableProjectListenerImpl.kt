/*
 * Forwards project and subscription lifecycle events to the SubscriptionManager singleton, turning
 * each listener callback into the matching manager call.
 */
package ru.sydevex.license.checker.licensing.sm

import com.intellij.openapi.project.Project
import ru.sydevex.license.checker.licensing.AcceptableProjectListener
import ru.sydevex.license.checker.licensing.events.SubscriptionActivatedListener
import ru.sydevex.license.checker.licensing.events.SubscriptionDeactivatedListener

internal class AcceptableProjectListenerImpl : AcceptableProjectListener, SubscriptionActivatedListener, SubscriptionDeactivatedListener {

  override fun firstAcceptableProjectImported(project: Project) {
    SubscriptionManager.getInstance().firstAcceptableProjectImported()
  }

  override fun allAcceptableProjectsClosed() {
    SubscriptionManager.getInstance().allAcceptableProjectsClosed()
  }

  override fun subscriptionActivated() {
    SubscriptionManager.getInstance().subscriptionActivated()
  }

  /**
   * Deactivation goes through the same manager call as closing all acceptable projects, so the
   * manager handles both events identically; changing one path changes the other.
   */
  override fun subscriptionDeactivated() {
    SubscriptionManager.getInstance().allAcceptableProjectsClosed()
  }
}
