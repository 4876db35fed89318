/*
 * Deletes a parcel draft off the main thread, then updates the editor's history and open draft and
 * reports the outcome. The busy flag is cleared after both a success and a failure result.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.ParcelDraftActivity.Companion.reportMessage
import kz.lormerel.sloi.ParcelDraftActivity.Companion.setBusy

import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun deleteDraft(
    editor: ParcelEditorModel,
    target: ParcelDraft,
    store: ParcelDraftStore,
    scope: CoroutineScope,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    pageScroll: ScrollState,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { removeParcelDraft(store, target) }
    if (result.isSuccess) {
        // Drops every history entry with the deleted id, so the list no longer shows it.
        editor.history = editor.history.filterNot { it.id == target.id }
        // A fresh draft is started only when the open draft was the one deleted.
        if (editor.draft.id == target.id) startNewDraft(editor, scope, message, failed, pageScroll)
        reportMessage(message, failed, "Запись удалена только с телефона.")
    } else reportMessage(message, failed, "Не удалось удалить запись. Попробуйте снова.", true)
    setBusy(busy, false)
}
