/*
 * Deletes a stored parcel draft by its id and returns the store's result.
 */
package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

fun removeParcelDraft(store: ParcelDraftStore, draft: ParcelDraft): Result<Unit> = store.remove(draft.id)
