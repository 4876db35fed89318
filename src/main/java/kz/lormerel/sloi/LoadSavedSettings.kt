/*
 * Reads the stored tracking account on the IO dispatcher and copies it into the form's Compose
 * state. If the read fails, the form is marked unreadable and failed, the stored data is left in
 * place, and the user is told to delete it. On either outcome busy is reset.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

/**
 * Чтение из безопасного хранилища — на IO, затем наполнение формы.
 */
internal suspend fun loadSavedSettings(
    store: TrackingAccountStore,
    savedAccount: MutableState<TrackingAccount?>,
    site: MutableState<String>,
    login: MutableState<String>,
    password: MutableState<String>,
    unreadable: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { store.read() }
    result.onSuccess { account ->
        savedAccount.value = account
        // A null account means nothing was saved, so savedAccount becomes null and the form fields
        // keep their current values.
        if (account != null) {
            site.value = account.site
            login.value = account.login
            password.value = account.password
        }
    }
    if (result.exceptionOrNull() != null) {
        unreadable.value = true
        failed.value = true
        status.value =
            "Сохранённые настройки не удалось расшифровать. Они не удалены. " +
                "Чтобы ввести их заново, нажмите «Удалить настройки»."
    }
    busy.value = false
}
