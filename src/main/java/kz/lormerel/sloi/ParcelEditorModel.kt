/*
 * Keeps the parcel editor's state in Compose snapshot state inside a ViewModel; only initialized
 * is a plain field, so changing it never triggers recomposition.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules

class ParcelEditorModel : ViewModel() {
    var draft by mutableStateOf(ParcelDraftRules.create())
    var tracking by mutableStateOf("")
    var description by mutableStateOf("")
    var dirty by mutableStateOf(false)
    var history by mutableStateOf<List<ParcelDraft>>(emptyList())
    var initialized = false
    /**
     * Loads a draft into the editable text fields and clears dirty, discarding any unsaved edits.
     */
    fun select(value: ParcelDraft) { draft = value; tracking = value.trackingNumber; description = value.description; dirty = false }
}
