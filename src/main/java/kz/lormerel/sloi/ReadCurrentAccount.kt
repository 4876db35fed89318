package kz.lormerel.sloi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

/**
 * Same as readAccount: the account is read on the IO dispatcher.
 */
private suspend fun readCurrentAccount(
    accountStore: TrackingAccountStore,
): Result<TrackingAccount> = withContext(Dispatchers.IO) { accountStore.read() }
