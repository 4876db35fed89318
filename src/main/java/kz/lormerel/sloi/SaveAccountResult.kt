package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

/**
 * Сохранение настроек в безопасное хранилище. Сбой сохранения возвращается
 * в Result, а не скрывается.
 */
internal fun saveAccountResult(
    store: TrackingAccountStore,
    account: TrackingAccount,
): Result<Unit> = store.save(account)
