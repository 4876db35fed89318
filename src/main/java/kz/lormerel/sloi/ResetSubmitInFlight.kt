package kz.lormerel.sloi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kz.lormerel.sloi.tracking.TrackingLoginAttempt

internal suspend fun resetSubmitInFlight(
    submitInFlightState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
) {
    // The flag is read only here; clearing it during the wait does not cancel the reset.
    if (submitInFlightState.value) {
        // Give the site 15 seconds to confirm the login before clearing the in-flight flag.
        delay(TrackingLoginAttempt.POST_SUBMIT_TIMEOUT_MS)
        submitInFlightState.value = false
        noticeState.value = "Сайт ещё не подтвердил вход. Проверьте сообщение в форме; при необходимости повторите вход."
    }
}
