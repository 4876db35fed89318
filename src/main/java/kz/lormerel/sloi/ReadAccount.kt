package kz.lormerel.sloi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

/**
 * Reads the account on the IO dispatcher; errors stay inside the Result, and a success may hold
 * null.
 */
internal suspend fun readAccount(
    accountStore: TrackingAccountStore,
): Result<TrackingAccount?> =
    withContext(Dispatchers.IO) { accountStore.read() }
