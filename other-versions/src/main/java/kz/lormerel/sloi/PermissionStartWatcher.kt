/*
 * Moves a pending start forward one permission step per run. Each run rereads the overlay and
 * notification grants. It then shows overlay help, hands off to requestNotifications, or ends the
 * pending start and shows the screen-capture disclosure. Steps share no state except the
 * MutableState flags passed in.
 */
package kz.lormerel.sloi

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PermissionStartWatcher(
    private val activity: MainActivity,
    private val pendingStart: MutableState<Boolean>,
    private val permissionPromptOpen: MutableState<Boolean>,
    private val overlayGranted: MutableState<Boolean>,
    private val notificationsGranted: MutableState<Boolean>,
    private val showOverlayHelp: MutableState<Boolean>,
    private val notificationSettings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val projectionPromptOpen: MutableState<Boolean>,
    private val awaitingSession: MutableState<Boolean>,
    private val startFailure: MutableState<String?>,
    private val showProjectionDisclosure: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns early while nothing is pending or a permission prompt is open, so a second
        // request is not stacked over the first.
        if (!pendingStart.value || permissionPromptOpen.value) return
        // Grants are read fresh on each run because the user can change them in system settings
        // between runs.
        overlayGranted.value = Settings.canDrawOverlays(activity)
        notificationsGranted.value = activity.hasNotificationPermission()
        when {
            !overlayGranted.value -> showOverlayHelp.value = true
            !notificationsGranted.value -> requestNotifications(
                activity, notificationSettings, notificationPermission, permissionPromptOpen, pendingStart, projectionPromptOpen,
                awaitingSession, startFailure
            )
            else -> {
                // pendingStart is cleared before the disclosure is shown, so a later run returns
                // at the early check instead of repeating these steps.
                pendingStart.value = false
                showProjectionDisclosure.value = true
            }
        }
    }
}
