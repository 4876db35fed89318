/*
 * Splits one OCR text line into several labels at wide horizontal gaps between element boxes.
 * Input that doesn't look like one even row is rejected: too few or too many elements, blank or
 * empty boxes, lefts out of order, or outlying heights and centers. Each trimmed element text is
 * then matched back to its span in the source. Every segment takes its source substring and the
 * union of its boxes, and any failed check returns an empty list.
 */
package kz.lormerel.sloi.ocr

import kotlin.math.abs
import kotlin.math.max

object HorizontalLabelSplitter {
    fun split(source: String, elements: List<OcrElementBox>): List<OcrLabelSegment> {
        if (elements.size !in 2..80 || source.length > 100) return emptyList()
        if (elements.any { it.text.isBlank() || it.right <= it.left || it.height <= 0 }) return emptyList()
        if (elements.zipWithNext().any { (left, right) -> right.left < left.left }) return emptyList()

        // The upper median is index size/2 after sorting, so heights [10,12,14,20] give 14.
        val medianHeight = elements.map { it.height }.sorted()[elements.size / 2].toFloat()
        val medianCenterY = elements.map { it.centerY }.sorted()[elements.size / 2]
        // With a median of 20, every height must be within 13..30 and every center within 7 of the
        // median center.
        if (elements.any { it.height < medianHeight * 0.65f || it.height > medianHeight * 1.5f || abs(it.centerY - medianCenterY) > medianHeight * 0.35f }) {
            return emptyList()
        }

        // Map each element to its character range in the source; only whitespace may lie between them.
        var cursor = 0
        val starts = mutableListOf<Int>()
        val ends = mutableListOf<Int>()
        elements.forEach { element ->
            val value = element.text.trim()
            val start = source.indexOf(value, cursor)
            // Searching from the cursor keeps spans in order, so source "AB  CD" with "AB" and
            // "CD" gives spans 0..2 and 4..6.
            if (start < 0 || source.substring(cursor, start).any { !it.isWhitespace() }) return emptyList()
            starts += start
            cursor = start + value.length
            ends += cursor
        }
        if (source.substring(cursor).any { !it.isWhitespace() }) return emptyList()

        // There is a floor of 8; a median height of 20 gives 16.
        val gapThreshold = max(8f, medianHeight * 0.8f)
        // Each break is the index of the element that starts a new segment.
        var breaks = elements.zipWithNext()
            .mapIndexedNotNull { index, (left, right) -> (index + 1).takeIf { right.left - left.right >= gapThreshold } }
        // With a single break, require a wider gap before splitting.
        if (breaks.size < 2) {
            // With a median of 20, a lone gap must reach 19 instead of 16.
            val strongerThreshold = max(8f, medianHeight * 0.95f)
            breaks = breaks.filter { index -> elements[index].left - elements[index - 1].right >= strongerThreshold }
        }
        if (breaks.isEmpty() || breaks.size > 7) return emptyList()

        // Breaks [2] with 5 elements give the ranges 0..2 and 2..5. Every segment must have 2..16
        // non-whitespace characters, or the whole result is empty.
        return (listOf(0) + breaks + elements.size).zipWithNext().map { (from, to) ->
            val part = elements.subList(from, to)
            OcrLabelSegment(
                text = source.substring(starts[from], ends[to - 1]).trim(),
                left = part.minOf { it.left },
                top = part.minOf { it.top },
                right = part.maxOf { it.right },
                bottom = part.maxOf { it.bottom },
            )
        }.takeIf { parts -> parts.all { it.text.count { ch -> !ch.isWhitespace() } in 2..16 } } ?: emptyList()
    }
}
