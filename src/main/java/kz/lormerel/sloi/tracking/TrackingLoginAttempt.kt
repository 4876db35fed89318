package kz.lormerel.sloi.tracking

/**
 * Whether the saved credentials may be sent to the site's login form. The automatic attempt runs
 * at most once (its flag survives recreation through the activity's saved state); a manual attempt
 * may repeat. Both only where TrackingSite.canFillLogin allows.
 */
class TrackingLoginAttempt(automaticAttempted: Boolean) {
    var automaticAttempted = automaticAttempted
        private set

    /** Marks the automatic attempt when it is allowed, so it never runs a second time. */
    fun shouldAutomaticallySubmit(site: String, currentUrl: String, hasCredentials: Boolean): Boolean {
        if (automaticAttempted || !shouldManuallySubmit(site, currentUrl, hasCredentials)) return false
        automaticAttempted = true
        return true
    }

    fun shouldManuallySubmit(site: String, currentUrl: String, hasCredentials: Boolean): Boolean =
        hasCredentials && TrackingSite.canFillLogin(site, currentUrl)

    companion object {
        /** How long the screen waits for the site to answer a submitted login form. */
        const val POST_SUBMIT_TIMEOUT_MS = 15_000L

        fun hasCredentials(login: String, password: String): Boolean =
            login.isNotBlank() && password.isNotEmpty()
    }
}
