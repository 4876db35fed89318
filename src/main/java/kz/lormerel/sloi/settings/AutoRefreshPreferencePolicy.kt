/*
 * A legacy mode of COMPATIBLE gives false; any other value, including null, gives true.
 */
package kz.lormerel.sloi.settings

object AutoRefreshPreferencePolicy {
    fun fromLegacyMode(mode: String?): Boolean = mode != "COMPATIBLE"
}
