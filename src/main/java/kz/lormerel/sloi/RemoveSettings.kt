/*
 * Clears the tracking web session, then wipes the stored account on the IO dispatcher, then
 * updates the form state. Both steps run inside one runCatching, so a failure in either one leaves
 * the fields untouched and shows an error. Only full success resets the form to its defaults.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.TrackingWebSession

/** Очистка веб-сессии и удаление сохранённых настроек + сброс состояния формы. */
internal suspend fun removeSettings(
    activity: TrackingSettingsActivity,
    store: TrackingAccountStore,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    site: MutableState<String>,
    login: MutableState<String>,
    password: MutableState<String>,
    reveal: MutableState<Boolean>,
    unreadable: MutableState<Boolean>,
    savedAccount: MutableState<TrackingAccount?>,
    status: MutableState<String>,
) {
    // If clearing the web session throws, the store is never cleared and the error path is taken.
    val result = runCatching {
        TrackingWebSession.clear(activity)
        withContext(Dispatchers.IO) {
            // clear возвращает Result — ошибка очистки не скрыта, а
            // показывается пользователю: настройки НЕ рапортуются удалёнными,
            // если хранилище не очистилось.
            store.clear().getOrThrow()
        }
    }
    busy.value = false
    failed.value = result.isFailure
    if (result.isSuccess) {
        site.value = TrackingSite.DEFAULT_URL
        login.value = ""
        password.value = ""
        reveal.value = false
        // Clearing unreadable drops the decrypt-failure flag that loadSavedSettings sets.
        unreadable.value = false
        savedAccount.value = null
        status.value = "Настройки удалены с телефона."
    } else {
        status.value = "Не удалось удалить настройки. Попробуйте ещё раз."
    }
}
