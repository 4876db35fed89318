package kz.lormerel.sloi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

/**
 * Same read as readHistory: store.readAll on the IO dispatcher.
 */
private suspend fun readDraftHistory(
    store: ParcelDraftStore,
): Result<List<ParcelDraft>> = withContext(Dispatchers.IO) { store.readAll() }
