/*
 * Returns the store's readAll Result of parcel drafts, with no filtering or failure handling at
 * this level.
 */
package kz.lormerel.sloi

import kotlin.Result
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

private class LoadedDraftsRead(private val parcelStore: ParcelDraftStore) {
    fun run(): Result<List<ParcelDraft>> = parcelStore.readAll()
}
