package kz.lormerel.sloi.translation

/**
 * Single Latin letters are ignored; only runs of two or more letters count as words, and a hyphen
 * joins two such runs into one word (wi-fi).
 */
internal object RussianOutputSanitizer {
    private val latinWord = Regex("[A-Za-z]{2,}(-[A-Za-z]{2,})?")

    /**
     * Matched after lowercasing; these words never count toward the Latin total.
     */
    private val allowedTechnical = setOf(
        "poe", "lan", "wan", "usb", "wifi", "wi-fi", "rj",
        "rj45", "ip", "gb", "mbps",
    )

    // Rejects text with no Cyrillic or with too much untranslated Latin wording.
    fun clean(value: String): String? {
        val text = value.replace(Regex("\\s+"), " ").trim()
        if (text.isBlank()) {
            return null
        }

        val letters = text.filter(Char::isLetter)
        val cyrillicCount = letters.count { char ->
            Character.UnicodeScript.of(char.code) == Character.UnicodeScript.CYRILLIC
        }
        if (cyrillicCount == 0) {
            return null
        }

        val latinWords = latinWord.findAll(text)
            .map { it.value.lowercase() }
            .filterNot(allowedTechnical::contains)
            .toList()
        val latinLetters = latinWords.sumOf { it.length }
        val cyrillicRatio = cyrillicCount.toDouble() /
            (cyrillicCount + latinLetters).coerceAtLeast(1)

        // E.g. 20 Cyrillic letters plus three 5-letter Latin words give 20/35 ≈ 0.57, rejected
        // here.
        if (latinWords.size > 2 && cyrillicRatio < 0.65) {
            return null
        }
        if (cyrillicRatio < 0.45) {
            return null
        }

        return text
    }
}
