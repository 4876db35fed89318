/*
 * Returns a pending draft to editing through returnToDraftOnIo, then selects it and refreshes the
 * editor's history. The busy flag is cleared whether the result succeeded or failed.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.ParcelDraftActivity.Companion.reportMessage
import kz.lormerel.sloi.ParcelDraftActivity.Companion.setBusy

import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun restoreDraft(accountStore: TrackingAccountStore, store: ParcelDraftStore, target: ParcelDraft, editor: ParcelEditorModel, message: MutableState<String>, failed: MutableState<Boolean>, busy: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { returnToDraftOnIo(accountStore, store, target) }.onSuccess {
        editor.select(it)
        // Replaces the entry by id and re-sorts newest first. For example, history [id 5, id 3]
        // plus a returned id 3 drops the old 3 and appends the new one, and sorting puts it back
        // by createdAt.
        editor.history = (editor.history.filterNot { record -> record.id == it.id } + it).sortedWith(CreatedAtDescendingComparator())
        reportMessage(message, failed, "Повторное заполнение разрешено после вашей проверки. На сайте ничего не изменено.")
    }.onFailure { reportMessage(message, failed, "Не удалось вернуть черновик. Проверьте выбранный аккаунт и обновите историю.", true) }
    setBusy(busy, false)
}
