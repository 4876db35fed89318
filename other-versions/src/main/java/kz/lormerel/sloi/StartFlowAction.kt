/*
 * Binds beginStartFlow to a no-argument callback that holds the runtime snapshot, the start and
 * prompt flags, the failure text and the start-flow epoch.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kz.lormerel.sloi.state.RuntimeSnapshot

private class StartFlowAction(
    private val runtime: RuntimeSnapshot,
    private val pendingStart: MutableState<Boolean>,
    private val projectionPromptOpen: MutableState<Boolean>,
    private val awaitingSession: MutableState<Boolean>,
    private val showProjectionDisclosure: MutableState<Boolean>,
    private val startFailure: MutableState<String?>,
    private val startFlowEpoch: MutableIntState
) : () -> Unit {
    /**
     * Each call passes the runtime snapshot captured at construction, not a newer one.
     */
    override fun invoke() = beginStartFlow(
        runtime, pendingStart, projectionPromptOpen, awaitingSession, showProjectionDisclosure, startFailure, startFlowEpoch
    )
}
