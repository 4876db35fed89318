/*
 * Adapts beginStartFlow into a () -> Unit handler so a caller can start the flow without supplying
 * the shared state and epoch counter.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kz.lormerel.sloi.state.RuntimeSnapshot

private class StartFlowAction2(
    private val runtime: RuntimeSnapshot,
    private val pendingStart: MutableState<Boolean>,
    private val projectionPromptOpen: MutableState<Boolean>,
    private val awaitingSession: MutableState<Boolean>,
    private val showProjectionDisclosure: MutableState<Boolean>,
    private val startFailure: MutableState<String?>,
    private val startFlowEpoch: MutableIntState
) : () -> Unit {
    /**
     * The snapshot passed here is the one this object received when it was built, so later runtime
     * changes do not reach it.
     */
    override fun invoke() = beginStartFlow(
        runtime, pendingStart, projectionPromptOpen, awaitingSession, showProjectionDisclosure, startFailure, startFlowEpoch
    )
}
