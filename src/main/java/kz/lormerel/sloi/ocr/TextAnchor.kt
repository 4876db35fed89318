/*
 * Holds one OCR text box by its edges, with width and height never below 1.
 */
package kz.lormerel.sloi.ocr

data class TextAnchor(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val width: Int
        get() = (right - left).coerceAtLeast(1)

    val height: Int
        get() = (bottom - top).coerceAtLeast(1)
}
