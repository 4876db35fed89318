package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

/**
 * Returns the store result unchanged, without sorting.
 */
internal suspend fun readHistory(store: ParcelDraftStore): Result<List<ParcelDraft>> = store.readAll()
