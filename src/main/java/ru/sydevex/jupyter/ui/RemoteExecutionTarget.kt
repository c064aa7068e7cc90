/*
 * Adapts a `RemoteKernelConnection` to `ExecutionTarget`. Liveness and busy state are read
 * straight from the connection. Execution blocks in `executeBlocking` and wraps the result with
 * `ExecutionTarget.toCellRun`. Interrupt and restart requests that the server rejects surface as
 * `RemoteKernelException`.
 */
package ru.sydevex.jupyter.ui

import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelException

/** [ExecutionTarget] backed by a remote kernel connection. */
internal class RemoteExecutionTarget(
  private val conn: RemoteKernelConnection,
) : ExecutionTarget {
  override val isAlive: Boolean get() = conn.isOpen
  override val isBusy: Boolean get() = conn.isExecuting
  override fun ensureAlive() {}

  /**
   * Arguments are evaluated left to right, so `executionCount` is read only after
   * `executeBlocking` has returned for this run.
   */
  override fun execute(
    code: String,
    timeoutMs: Long?,
    hidden: Boolean,
    onInputRequest: ((prompt: String, password: Boolean) -> String?)?,
    isCanceled: () -> Boolean,
  ): CellRun = ExecutionTarget.toCellRun(
    conn.executeBlocking(code, timeoutMs, onInputRequest, isCanceled), conn.executionCount)
  /**
   * A false result means the server rejected the request; throwing turns it into a failure the
   * caller must handle rather than a silent no-op.
   */
  override fun interrupt() {
    if (!conn.interrupt()) throw RemoteKernelException("The remote server rejected the interrupt request (see log for the HTTP status).")
  }
  override fun restart() {
    if (!conn.restart()) throw RemoteKernelException("The remote server rejected the restart request (see log for the HTTP status).")
  }
}
