/*
 * Reports whether a string contains any character from fixed Han or Cyrillic code point ranges.
 * Each method walks the text by code point rather than by char, advancing by charCount. Surrogate
 * pairs are therefore read as one code point, so the supplementary range starting at 0x20000 can
 * match.
 */
package kz.lormerel.sloi.ocr

internal object ScriptClassifier {
    fun containsHan(text: String): Boolean {
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            if (
                codePoint in 0x3400..0x4DBF ||
                codePoint in 0x4E00..0x9FFF ||
                codePoint in 0xF900..0xFAFF ||
                codePoint in 0x20000..0x2FA1F
            ) return true
            index += Character.charCount(codePoint)
        }
        return false
    }

    fun containsCyrillic(text: String): Boolean {
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            if (
                codePoint in 0x0400..0x052F ||
                codePoint in 0x2DE0..0x2DFF ||
                codePoint in 0xA640..0xA69F
            ) return true
            index += Character.charCount(codePoint)
        }
        return false
    }
}
