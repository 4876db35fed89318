/*
 * Immutable status snapshot for base language packs; callers build new states with copy() instead
 * of mutating fields.
 */
package kz.lormerel.sloi.language

data class BaseLanguagePackState(
    val checked: Boolean = false,
    val checking: Boolean = false,
    val downloaded: Set<String> = emptySet(),
    val downloading: Boolean = false,
    val downloadWifiOnly: Boolean = true,
    val errorMessage: String? = null,
) {
    /**
     * Computed on every read: true once downloaded contains each manager language.
     */
    val ready get() = downloaded.containsAll(BaseLanguagePackManager.LANGUAGES)
}
