/*
 * Wraps changeAutoRefresh as a (Boolean) -> Unit callback that binds the activity and state, so
 * callers pass only the new value.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState

private class AutoRefreshToggle(
    private val activity: MainActivity,
    private val autoRefresh: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = changeAutoRefresh(activity, autoRefresh, enabled)
}
