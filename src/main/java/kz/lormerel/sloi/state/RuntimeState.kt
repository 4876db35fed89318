/*
 * Holds a single Compose-observable runtime snapshot that only update replaces, so readers
 * recompose on each change.
 */
package kz.lormerel.sloi.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object RuntimeState {
    var snapshot by mutableStateOf(RuntimeSnapshot())
        private set

    /**
     * An omitted block count or session flag carries over from the current snapshot, while phase
     * and detail must be given on every call.
     */
    fun update(
        phase: RuntimePhase,
        detail: String,
        translatedBlocks: Int = snapshot.translatedBlocks,
        sessionActive: Boolean = snapshot.sessionActive
    ) {
        snapshot = RuntimeSnapshot(
            phase = phase,
            detail = detail,
            translatedBlocks = translatedBlocks,
            sessionActive = sessionActive
        )
    }
}
