/*
 * Forwards a draft to the store's save and returns its Result unchanged.
 */
package kz.lormerel.sloi

import kotlin.Result
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun saveDraftResult(
    store: ParcelDraftStore,
    draft: ParcelDraft
): Result<Unit> = store.save(draft)
