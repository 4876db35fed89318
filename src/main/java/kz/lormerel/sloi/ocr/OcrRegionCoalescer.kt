/*
 * Merges OCR text boxes into larger multi-line blocks in one greedy pass. Usable boxes are sorted
 * top to bottom, then left to right. Each box joins the nearest existing group that passes the
 * compatibility test, or else starts a new group. A merged group has the union of the bounds, the
 * joined text and the summed line count, and later candidates are tested against these, so the
 * line and length limits cap how large a group can grow.
 */
package kz.lormerel.sloi.ocr

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object OcrRegionCoalescer {
    private const val MAX_LINES = 4
    private const val MAX_TEXT_LENGTH = 160

    fun coalesce(regions: List<OcrTextBox>): List<OcrTextBox> {
        // With fewer than two boxes nothing can merge, so the only work is dropping blank or
        // zero-area boxes.
        if (regions.size < 2) return regions.filter { it.isUsable() }

        val groups = mutableListOf<OcrTextBox>()

        regions
            .filter { it.isUsable() }
            .sortedWith(compareBy<OcrTextBox> { it.top }.thenBy { it.left })
            .forEach { candidate ->
                // Join the closest compatible group, or start a new one.
                val matchIndex = groups
                    .indices
                    .filter { index -> groups[index].shouldMerge(candidate) }
                    .minByOrNull { index -> groups[index].mergeDistance(candidate) }

                if (matchIndex == null) {
                    groups += candidate
                } else {
                    groups[matchIndex] = groups[matchIndex].merge(candidate)
                }
            }

        return groups.sortedWith(compareBy<OcrTextBox> { it.top }.thenBy { it.left })
    }

    private fun OcrTextBox.isUsable(): Boolean =
        text.isNotBlank() && right > left && bottom > top

    private fun OcrTextBox.shouldMerge(candidate: OcrTextBox): Boolean {
        // Boxes from two different known source blocks never merge; a null block id is compatible
        // with any block.
        if (sourceBlockId != null && candidate.sourceBlockId != null &&
            sourceBlockId != candidate.sourceBlockId
        ) {
            return false
        }
        if (sourceLineCount + candidate.sourceLineCount > MAX_LINES) return false
        if (text.length + candidate.text.length + 1 > MAX_TEXT_LENGTH) return false

        // Average height of a single line across both boxes.
        val averageHeight = (
            height.toDouble() / sourceLineCount.coerceAtLeast(1) +
                candidate.height.toDouble() / candidate.sourceLineCount.coerceAtLeast(1)
            ) / 2.0
        val verticalGap = candidate.top - bottom
        // The candidate may overlap the group by up to a quarter of a line, or sit below it by up
        // to the larger of 12 or 1.15 lines; for example, an average height of 20 allows gaps from
        // -5 to 23.
        if (verticalGap < -averageHeight * 0.25 || verticalGap > max(12.0, averageHeight * 1.15)) {
            return false
        }

        val overlapWidth = (min(right, candidate.right) - max(left, candidate.left)).coerceAtLeast(0)
        // The overlap is measured against the narrower box, so a short line lying wholly under a
        // wide one gives a ratio of 1.
        val overlapRatio = overlapWidth.toDouble() / min(width, candidate.width).coerceAtLeast(1)
        val leftAligned = abs(left - candidate.left).toDouble() <= max(12.0, averageHeight * 1.35)

        return overlapRatio >= 0.35 || leftAligned
    }

    /**
     * Breaks ties among compatible groups by weighting the vertical gap fully and the left offset
     * at one fifth; for example, a gap of 4 and an offset of 10 give 6.0.
     */
    private fun OcrTextBox.mergeDistance(candidate: OcrTextBox): Double =
        abs(candidate.top - bottom).toDouble() + abs(candidate.left - left) * 0.2

    private fun OcrTextBox.merge(candidate: OcrTextBox): OcrTextBox {
        // Sorting by position keeps the joined text in reading order, whichever box is the
        // receiver.
        val ordered = listOf(this, candidate)
            .sortedWith(compareBy<OcrTextBox> { it.top }.thenBy { it.left })
        return OcrTextBox(
            sourceIds = ordered.flatMap { it.sourceIds }.distinct(),
            text = ordered.joinToString("\n") { it.text.trim() },
            left = min(left, candidate.left),
            top = min(top, candidate.top),
            right = max(right, candidate.right),
            bottom = max(bottom, candidate.bottom),
            sourceLineCount = sourceLineCount + candidate.sourceLineCount,
            sourceBlockId = sourceBlockId ?: candidate.sourceBlockId
        )
    }
}
