/*
 * Reads the saved parcel history off the main thread and puts it into the editor, or reports a
 * failure message when reading fails. The busy flag is set before the read and cleared after
 * either outcome.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState

import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

/**
 * Читает локальную историю в редактор.
 *
 * Открытая запись заменяется прочитанной копией, если форма не изменена
 * или запись уже не является черновиком.
 */
internal suspend fun loadHistoryIntoEditor(
    busy: MutableState<Boolean>,
    store: ParcelDraftStore,
    editor: ParcelEditorModel,
    unreadable: MutableState<Boolean>,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    busy.value = true
    val loaded = readHistory(store)
    loaded.onSuccess { parcels ->
        unreadable.value = false
        editor.history = parcels
        // If no stored record has the open draft's id, the editor keeps its current draft
        // untouched.
        parcels.firstOrNull { it.id == editor.draft.id }
            ?.takeIf { !editor.dirty || it.status != ParcelDraftStatus.DRAFT }
            ?.let(editor::select)
    }
    // On failure the editor's history and selection stay as they were; only the unreadable flag
    // and the message change.
    if (loaded.exceptionOrNull() != null) {
        unreadable.value = true
        message.reportFailure(
            failed,
            "Историю не удалось прочитать. Она не удалена. Закройте окно и попробуйте снова.",
        )
    }
    busy.value = false
}
