/*
 * Asks the store to reserve the given fresh draft for the website and hands back the store's
 * Result without changing it.
 */
package kz.lormerel.sloi

import kotlin.Result
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

private class PendingDraftReserve(
    private val parcelStore: ParcelDraftStore,
    private val fresh: ParcelDraft,
) {
    fun run(): Result<ParcelDraft> = parcelStore.reserveForWebsite(fresh)
}
