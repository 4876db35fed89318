package kz.lormerel.sloi

private const val PERMISSION_PREFS = "permission_state"

private const val KEY_NOTIFICATION_REQUESTED = "notification_requested"

/**
 * 15 seconds, matching the wait named in the start timeout error message.
 */
private const val START_TIMEOUT_MS = 15_000L
