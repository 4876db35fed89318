/*
 * Hands a pending draft to the store's returnToDraft and returns that Result unchanged, so the
 * caller must handle any failure.
 */
package kz.lormerel.sloi

import kotlin.Result
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

private class RestoreDraftResult(
    private val parcelStore: ParcelDraftStore,
    private val pending: ParcelDraft,
) {
    fun run(): Result<ParcelDraft> = parcelStore.returnToDraft(pending)
}
