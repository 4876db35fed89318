/*
 * Loads the saved tracking account, which may be null inside the Result, through a store created
 * from the application context.
 */
package kz.lormerel.sloi

import kotlin.Result
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore

private class LatestAccountRead(private val activity: TrackingBrowserActivity) {
    fun run(): Result<TrackingAccount?> = TrackingAccountStore(activity.applicationContext).read()
}
