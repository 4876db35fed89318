/*
 * Checks a draft against freshly stored state and the current account before returning it to
 * draft, and wraps any failure in a Result.
 */
package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun returnToDraftOnIo(accountStore: TrackingAccountStore, store: ParcelDraftStore, draft: ParcelDraft): Result<ParcelDraft> = runCatching {
    val account = checkNotNull(accountStore.read().getOrThrow()) { "No account" }
    val scope = ParcelDraftRules.destinationScope(account.site, account.login)
    val fresh = checkNotNull(store.readAll().getOrThrow().firstOrNull { it.id == draft.id }) { "No draft" }
    // Rejects a stale caller copy, any status other than pending confirmation, or a draft scoped
    // to a different site and login.
    check(fresh == draft && fresh.status == ParcelDraftStatus.PENDING_CONFIRMATION && fresh.destinationScope == scope) { "Check failed." }
    store.returnToDraft(draft).getOrThrow()
}
