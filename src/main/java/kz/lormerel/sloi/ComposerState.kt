/*
 * Holds the composer's text, progress and error as an immutable value, with derived flags that
 * gate translating and copying.
 */
package kz.lormerel.sloi

data class ComposerState(
    val source: String = "",
    val chinese: String = "",
    val translatedSource: String? = null,
    val russian: String = "",
    val busy: Boolean = false,
    val status: String = "",
    val error: String? = null,
) {
    /**
     * The limit counts UTF-16 characters of the untrimmed source.
     */
    val tooLong: Boolean
        get() = source.length > 1500
    val canTranslate: Boolean
        get() = source.isNotBlank() && !tooLong
    /**
     * Copying needs Chinese text made from the current trimmed source, so any edit to the source
     * turns copying off.
     */
    val canCopy: Boolean
        get() = chinese.isNotBlank() && translatedSource == source.trim()
}
