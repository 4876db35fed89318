/*
 * Loads every stored parcel draft on the IO dispatcher and hands back the store's Result as is.
 */
package kz.lormerel.sloi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun readHistory(
    store: ParcelDraftStore,
): Result<List<ParcelDraft>> = withContext(Dispatchers.IO) { store.readAll() }
