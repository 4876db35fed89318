/*
 * Holds one recognized text region: its pixel edges, the ids of the source items merged into it,
 * its line count and an optional block id.
 */
package kz.lormerel.sloi.ocr

data class OcrTextBox(
    val sourceIds: List<Long>,
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val sourceLineCount: Int = 1,
    val sourceBlockId: Long? = null
) {
    /**
     * Wraps a single source id in a list for boxes that come straight from recognition.
     */
    constructor(
        sourceId: Long,
        text: String,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        sourceLineCount: Int = 1,
        sourceBlockId: Long? = null
    ) : this(
        sourceIds = listOf(sourceId),
        text = text,
        left = left,
        top = top,
        right = right,
        bottom = bottom,
        sourceLineCount = sourceLineCount,
        sourceBlockId = sourceBlockId
    )

    /**
     * Width and height are never below 1, even for zero-size or inverted edges, so they can be
     * used safely as divisors.
     */
    val width: Int get() = (right - left).coerceAtLeast(1)
    val height: Int get() = (bottom - top).coerceAtLeast(1)
}
