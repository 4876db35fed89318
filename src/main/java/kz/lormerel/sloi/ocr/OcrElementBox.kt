/*
 * Holds one OCR element's text and box edges, and derives its height and vertical center.
 */
package kz.lormerel.sloi.ocr

data class OcrElementBox(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val height: Int get() = bottom - top
    val centerY: Float get() = (top + bottom) / 2f
}
