/*
 * Checks that the stored account has the same destination scope as the selected parcel, then opens
 * the tracking browser for that parcel id with auto-login enabled. A failed read, a missing
 * account, or a scope computation that throws all end as a null scope, which counts as a mismatch.
 */
package kz.lormerel.sloi

import android.content.Intent

import androidx.compose.runtime.MutableState

import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules

/**
 * Сверяет текущую учетную запись с посылкой и открывает сайт с автоматическим входом.
 */
internal suspend fun openParcelInBrowser(
    selected: ParcelDraft,
    activity: ParcelDraftActivity,
    accountStore: TrackingAccountStore,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    val account = readAccount(accountStore).getOrNull()
    val scope = account?.let {
        runCatching {
            ParcelDraftRules.destinationScope(it.site, it.login)
        }.getOrNull()
    }
    // The busy flag is cleared before branching, so it is off both after the early return and
    // after the launch.
    busy.value = false
    // Сверяем сохраненную посылку с текущей учетной записью. При различии сайт не открывается.
    if (scope != selected.destinationScope || scope == null) {
        message.reportFailure(
            failed,
            "Эта посылка относится к другому аккаунту. Выберите прежний аккаунт в настройках, затем проверьте сайт.",
        )
        return
    }
    activity.startActivity(
        Intent(activity, TrackingBrowserActivity::class.java)
            .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_ID, selected.id)
            .putExtra(TrackingBrowserActivity.EXTRA_AUTO_LOGIN, true),
    )
}
