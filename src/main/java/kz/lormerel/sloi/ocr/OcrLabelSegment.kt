/*
 * Holds one split label's text and the box that bounds its elements.
 */
package kz.lormerel.sloi.ocr

data class OcrLabelSegment(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
