/*
 * Decides whether two or three line boxes, with at most 96 characters in total, form one block.
 * After sorting by top, each adjacent pair must be vertically close and either overlap
 * horizontally or have left edges within 1.5 average heights.
 */
package kz.lormerel.sloi.ocr

import kotlin.math.abs

object LineGrouping {
    fun shouldGroup(boxes: List<OcrLineBox>, totalTextLength: Int): Boolean {
        if (boxes.size !in 2..3 || totalTextLength > 96) return false
        val sorted = boxes.sortedBy { it.top }
        val heights = sorted.map { it.height }
        val typicalHeight = heights.average().coerceAtLeast(1.0)
        return sorted.zipWithNext().all { (first, second) ->
            val verticalGap = second.top - first.bottom
            val overlapWidth = minOf(first.right, second.right) - maxOf(first.left, second.left)
            val overlapRatio = overlapWidth.coerceAtLeast(0).toDouble() / minOf(first.width, second.width).coerceAtLeast(1)
            val alignedLeft = abs(first.left - second.left) <= typicalHeight * 1.5
            verticalGap >= -typicalHeight * 0.25 &&
                verticalGap <= typicalHeight * 1.25 &&
                (overlapRatio >= 0.35 || alignedLeft)
        }
    }
}
