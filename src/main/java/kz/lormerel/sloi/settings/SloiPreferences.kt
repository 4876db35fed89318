/*
 * Keeps the auto-refresh flag in private shared preferences and migrates old keys on every access.
 * Each read or write first goes through preferences(), which seeds the flag from the legacy mode
 * when it is missing and deletes the three legacy keys.
 */
package kz.lormerel.sloi.settings

import android.content.Context
import android.content.SharedPreferences

object SloiPreferences {
    private const val PREFS = "sloi_preferences"
    private const val KEY_AUTO_REFRESH = "projection_auto_refresh"
    private const val LEGACY_MODE = "translation_mode"
    private const val LEGACY_REQUESTED = "built_in_requested"
    private const val LEGACY_DISCLOSURE = "built_in_disclosure_accepted"

    /**
     * The default of true applies only when the migration has not stored the key.
     */
    fun autoRefresh(context: Context): Boolean =
        context.preferences().getBoolean(KEY_AUTO_REFRESH, true)

    fun setAutoRefresh(context: Context, enabled: Boolean) {
        context.preferences().edit().putBoolean(KEY_AUTO_REFRESH, enabled).apply()
    }

    private fun Context.preferences(): SharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs ->
        if (!prefs.contains(KEY_AUTO_REFRESH) || prefs.contains(LEGACY_MODE) || prefs.contains(LEGACY_REQUESTED) || prefs.contains(LEGACY_DISCLOSURE)) {
            prefs.edit().apply {
                if (!prefs.contains(KEY_AUTO_REFRESH)) {
                    putBoolean(KEY_AUTO_REFRESH, AutoRefreshPreferencePolicy.fromLegacyMode(prefs.getString(LEGACY_MODE, null)))
                }
                remove(LEGACY_MODE).remove(LEGACY_REQUESTED).remove(LEGACY_DISCLOSURE)
            }.apply()
        }
    }
}
