/*
 * Enforces a start deadline while a session is awaited. It sleeps until startDeadline, and if no
 * session is active by then, it stops ScreenTranslationService and reports a start error with a
 * fixed message. If the coroutine is cancelled during the delay, nothing after it runs.
 */
package kz.lormerel.sloi

import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kz.lormerel.sloi.service.ScreenTranslationService
import kz.lormerel.sloi.state.RuntimeSnapshot
import kz.lormerel.sloi.state.RuntimeState

private class StartDeadlineWatcher(
    private val activity: MainActivity,
    private val runtime: RuntimeSnapshot,
    private val awaitingSession: MutableState<Boolean>,
    private val startDeadline: MutableLongState,
    private val pendingStart: MutableState<Boolean>,
    private val permissionPromptOpen: MutableState<Boolean>,
    private val projectionPromptOpen: MutableState<Boolean>,
    private val startFailure: MutableState<String?>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!awaitingSession.value || runtime.sessionActive) return
        // The clamp means a deadline already passed, for example by 3000 ms, gives delay(0), so an
        // overdue start is checked at once.
        val remaining = (startDeadline.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        delay(remaining)
        // After the sleep, the check reads RuntimeState.snapshot again instead of the runtime
        // captured at construction, which may be stale by then.
        if (awaitingSession.value && !RuntimeState.snapshot.sessionActive) {
            activity.stopService(Intent(activity, ScreenTranslationService::class.java))
            reportStartError(
                pendingStart, permissionPromptOpen, projectionPromptOpen, awaitingSession, startFailure,
                "Android не подтвердил запуск за 15 секунд. Доступ остановлен. Нажмите «Выбрать экран и запустить», чтобы попробовать с новым разрешением"
            )
        }
    }
}
