/*
 * Confirms a pending parcel submission, saves the draft and opens the tracking browser to submit
 * it. It runs a chain of guards first: the account's current destination scope must match the one
 * in the confirmation, the stored history must be readable, and neither a duplicate tracking
 * number nor a non-draft stored copy may exist. Every exit clears the shared confirmation and busy
 * state. Only a successful save updates the editor and starts the browser activity.
 */
package kz.lormerel.sloi

import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun confirmParcelSubmit(
    pending: ParcelSiteConfirmation,
    editor: ParcelEditorModel,
    activity: ParcelDraftActivity,
    accountStore: TrackingAccountStore,
    confirmation: MutableState<ParcelSiteConfirmation?>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    store: ParcelDraftStore,
) {
    // The confirmation is only valid for the account scope it was prepared for.
    val currentScope = withContext(Dispatchers.IO) { readAccount(accountStore) }.getOrNull()
        ?.let { runCatching { ParcelDraftRules.destinationScope(it.site, it.login) }.getOrNull() }
    // A failed account read or a throwing scope computation leaves currentScope null, so the check
    // then fails against any non-null pending scope.
    if (currentScope != pending.destinationScope) {
        confirmation.value = null
        ParcelDraftActivity.reportMessage(
            message,
            messageIsError,
            "Настройки аккаунта изменились. Проверьте посылку заново.",
            true,
        )
        ParcelDraftActivity.setBusy(busy, false)
        return
    }
    // If history can't be read, nothing is saved and the browser is not opened.
    val history = withContext(Dispatchers.IO) { readHistory(store) }.getOrElse {
        confirmation.value = null
        ParcelDraftActivity.reportMessage(
            message,
            messageIsError,
            "Не удалось проверить историю. Сайт не открыт.",
            true,
        )
        ParcelDraftActivity.setBusy(busy, false)
        return
    }
    // current is the stored copy of this draft, or null if it was never saved.
    val current = history.firstOrNull { it.id == pending.draft.id }
    val duplicate = ParcelDraftRules.duplicateSubmission(
        history,
        pending.draft.trackingNumber,
        pending.destinationScope,
        pending.draft.id,
    )
    // Blocks on another record with the same tracking number in this scope, or on this draft's
    // stored copy having left DRAFT status; && binds tighter than ||.
    if (duplicate != null || current != null && current.status != ParcelDraftStatus.DRAFT) {
        confirmation.value = null
        // The fresh history replaces the editor's list so the blocking record is visible.
        editor.history = history
        current?.takeIf { it.status != ParcelDraftStatus.DRAFT }?.let(editor::select)
        ParcelDraftActivity.reportMessage(
            message,
            messageIsError,
            "Этот трек уже добавлялся или ожидает проверки. Сначала проверьте запись на сайте.",
            true,
        )
        ParcelDraftActivity.setBusy(busy, false)
        return
    }
    // Stamps the verified scope onto the draft so the saved record and its fingerprint match what
    // was checked.
    val submittedDraft = pending.draft.copy(destinationScope = pending.destinationScope)
    val saved = withContext(Dispatchers.IO) {
        store.save(submittedDraft)
    }
    // Cleared before branching so both save outcomes release the UI.
    ParcelDraftActivity.setBusy(busy, false)
    confirmation.value = null
    saved.onFailure {
        ParcelDraftActivity.reportMessage(
            message,
            messageIsError,
            "Не удалось сохранить черновик. Сайт не открыт.",
            true,
        )
    }.onSuccess {
        editor.select(submittedDraft)
        // Drops any older entry with the same id instead of duplicating it, then re-sorts.
        editor.history = (
            editor.history.filterNot { historyDraft ->
                historyDraft.id == submittedDraft.id
            } + submittedDraft
            ).sortedWith(CreatedAtDescendingComparator())
        ParcelDraftActivity.reportMessage(
            message,
            messageIsError,
            "Посылка подтверждена. SLOI проверит дубликат и добавит её на сайт.",
        )
        // Passes the draft id, a fingerprint of the exact saved draft, and the submit and
        // auto-login flags.
        activity.startActivity(
            Intent(activity, TrackingBrowserActivity::class.java)
                .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_ID, submittedDraft.id)
                .putExtra(
                    TrackingBrowserActivity.EXTRA_PARCEL_CONFIRMATION,
                    ParcelDraftRules.confirmationFingerprint(submittedDraft),
                )
                .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_SUBMIT, true)
                .putExtra(TrackingBrowserActivity.EXTRA_AUTO_LOGIN, true),
        )
    }
}
