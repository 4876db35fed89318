/*
 * Saves tracking-site credentials and brings the settings screen's Compose state in line with the
 * result. When the site, login or password differ from the last saved account, the existing web
 * session is cleared first, and a failure there stops before anything is written. The store write
 * runs on the IO dispatcher. On success the saved account and site are updated and reveal is
 * reset, and the browser can be opened with auto-login.
 */
package kz.lormerel.sloi

import android.content.Intent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingWebSession

internal suspend fun saveTrackingAccount(
    account: TrackingAccount,
    open: Boolean,
    activity: TrackingSettingsActivity,
    savedAccount: MutableState<TrackingAccount?>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    status: MutableState<String>,
    store: TrackingAccountStore,
    site: MutableState<String>,
    reveal: MutableState<Boolean>,
) {
    // A null saved account counts as a change, so the first save always clears the web session.
    val changed = savedAccount.value.let {
        it == null || it.site != account.site || it.login != account.login || it.password != account.password
    }
    if (changed) {
        // When clearing fails, busy is released and the function returns before the store is
        // written.
        runCatching { TrackingWebSession.clear(activity) }.getOrElse {
            busy.value = false
            failed.value = true
            status.value = "Не удалось очистить предыдущий вход на сайт. Настройки не изменены."
            return
        }
    }
    val saved = withContext(Dispatchers.IO) { store.save(account) }
    busy.value = false
    failed.value = saved.isFailure
    status.value = if (saved.isSuccess) {
        "Сохранено на этом телефоне. Вход на сайт ещё не выполнен."
    } else {
        "Не удалось сохранить настройки. Попробуйте ещё раз."
    }
    if (saved.isSuccess) {
        savedAccount.value = account
        site.value = account.site
        reveal.value = false
        if (open) {
            activity.startActivity(Intent(activity, TrackingBrowserActivity::class.java).putExtra(TrackingBrowserActivity.EXTRA_AUTO_LOGIN, true))
        }
    }
}
