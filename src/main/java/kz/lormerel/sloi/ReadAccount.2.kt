package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

/**
 * Returns the store result unchanged; a success may hold null.
 */
internal suspend fun readAccount(accountStore: TrackingAccountStore): Result<TrackingAccount?> = accountStore.read()
