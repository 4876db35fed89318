/*
 * Runs each time it is launched and acts only while a session start is awaited: an active session
 * clears the wait and any failure text and sends the task to the background, while an ERROR or
 * STOPPED phase only clears the wait.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeSnapshot

private class ActiveSessionWatcher(
    private val activity: MainActivity,
    private val runtime: RuntimeSnapshot,
    private val awaitingSession: MutableState<Boolean>,
    private val startFailure: MutableState<String?>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!awaitingSession.value) return
        if (runtime.sessionActive) {
            awaitingSession.value = false
            startFailure.value = null
            // With true, the whole task goes behind other tasks even when this activity is not its
            // root.
            activity.moveTaskToBack(true)
        } else if (runtime.phase == RuntimePhase.ERROR || runtime.phase == RuntimePhase.STOPPED) {
            awaitingSession.value = false
        }
    }
}
