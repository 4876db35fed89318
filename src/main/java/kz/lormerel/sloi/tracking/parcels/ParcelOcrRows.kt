/*
 * Turns OCR line boxes into text rows in reading order. It first cleans and sorts the boxes, then
 * clusters them into rows by vertical overlap, then splits each row into groups wherever the
 * horizontal gap is too wide. Finally it merges small standalone carrier logos into the text group
 * beside them. In the returned list, an empty string sits between each pair of groups.
 */
package kz.lormerel.sloi.tracking.parcels

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ParcelOcrRows {
    fun assemble(lines: List<ParcelOcrLine>): List<String> {
        // At most 500 lines are read. Blank text and empty or negative boxes are dropped, and
        // exact duplicates are removed. The full sort key keeps clustering deterministic for any
        // input order.
        val usableLines = lines
            .take(500)
            .filter { it.text.isNotBlank() && it.left >= 0 && it.top >= 0 && it.right > it.left && it.bottom > it.top }
            .distinct()
            .sortedWith(compareBy<ParcelOcrLine> { it.top }.thenBy { it.left }.thenBy { it.bottom }.thenBy { it.right }.thenBy { it.text })

        // A line joins a row only when exactly one existing row fits it entirely.
        val rows = mutableListOf<MutableList<ParcelOcrLine>>()
        usableLines.forEach { line ->
            val matches = rows.filter { row -> row.all { sameRow(it, line) } }
            // When no row fits, or several rows fit, the line starts a new row of its own.
            if (matches.size == 1) matches.single() += line else rows += mutableListOf(line)
        }

        val textGroups = mutableListOf<ParcelOcrLine>()
        // Rows are emitted by their topmost edge, with ties broken by their leftmost edge.
        rows.sortedWith(compareBy<List<ParcelOcrLine>> { it.minOf(ParcelOcrLine::top) }
            .thenBy { it.minOf(ParcelOcrLine::left) })
            .forEach { row ->
                val line = row.sortedWith(compareBy<ParcelOcrLine> { it.left }.thenBy { it.top }.thenBy { it.right }.thenBy { it.text })
                val current = StringBuilder()
                var bounds: ParcelOcrLine? = null
                var previous: ParcelOcrLine? = null
                // Emits the text built so far, tagged with the union box of its items, then resets
                // the state for the next group.
                fun flush() {
                    val rowBounds = bounds ?: return
                    textGroups += rowBounds.copy(text = current.toString())
                    current.clear()
                    bounds = null
                }
                line.forEach { item ->
                    // Split the row where the horizontal gap is negative or too wide for the text height.
                    val gap = previous?.let { item.left - it.right }
                    // For example, heights 20 and 30 give a limit of 75 pixels. Very tall text is
                    // capped at 160.
                    val maxGap = previous?.let { (max(it.bottom - it.top, item.bottom - item.top) * 2.5).toInt().coerceAtMost(160) }
                    if ((gap == null || maxGap == null || gap < 0 || gap > maxGap) && current.isNotEmpty()) flush()
                    if (current.isNotEmpty()) current.append(' ')
                    // Each piece is trimmed and capped at 1,000 characters before joining.
                    current.append(item.text.trim().take(1_000))
                    val old = bounds
                    // The group box grows to cover every item. Its text is left empty because the
                    // real text is carried in current.
                    bounds = if (old == null) item else ParcelOcrLine("", min(old.left, item.left), min(old.top, item.top), max(old.right, item.right), max(old.bottom, item.bottom))
                    previous = item
                }
                // Emits the last group of the row.
                if (current.isNotEmpty()) flush()
            }

        // Only the first 100 groups take part in logo merging and output.
        return attachSmallCarrierLogos(textGroups.take(100)).flatMapIndexed { index, row ->
            if (index == 0) listOf(row) else listOf("", row)
        }
    }

    private fun attachSmallCarrierLogos(groups: List<ParcelOcrLine>): List<String> {
        // A logo fits when it is no taller than the row and sits to its left with a gap of 0 to
        // min(2.5 × row height, 160). It must also overlap at least 80% of its own height and have
        // its center within 0.6 row heights. For example, a 20-high logo beside a 24-high row
        // allows a gap of up to 60.
        fun logoBesideRow(logo: ParcelOcrLine, row: ParcelOcrLine): Boolean {
            val logoHeight = logo.bottom - logo.top
            val rowHeight = row.bottom - row.top
            val gap = row.left - logo.right
            val overlap = min(logo.bottom, row.bottom) - max(logo.top, row.top)
            val centerDistance = abs((logo.top.toLong() + logo.bottom) - (row.top.toLong() + row.bottom)).toDouble() / 2.0
            return logoHeight <= rowHeight && gap in 0..min((rowHeight * 2.5).toInt(), 160) && overlap >= logoHeight * 0.8 && centerDistance <= rowHeight * 0.6
        }

        // Maps each group whose text alone names a carrier to every other group it could attach
        // to.
        val logoRows = groups.indices.filter { ParcelTrackingExtractor.standaloneCarrierFamily(groups[it].text) != null }
            .associateWith { logo -> groups.indices.filterTo(mutableListOf()) { other -> other != logo && logoBesideRow(groups[logo], groups[other]) && ParcelTrackingExtractor.canAttachCarrierLogo(groups[logo].text, groups[other].text) } }
        val consumedLogos = mutableSetOf<Int>()
        val combinedTexts = mutableMapOf<Int, String>()
        // A row takes a logo only when every logo beside it fits just that row and all name the same carrier.
        groups.indices.forEach { row ->
            val candidates = logoRows.keys.filter { logoRows.getValue(it).contains(row) }
            if (candidates.isEmpty()) return@forEach
            if (candidates.any { logoRows.getValue(it).size != 1 }) return@forEach
            if (candidates.map { ParcelTrackingExtractor.standaloneCarrierFamily(groups[it].text) }.distinct().size != 1) return@forEach
            // When several logos qualify, the one whose vertical center is closest to the row's
            // center is prepended.
            val logo = candidates.minBy {
                abs((groups[it].top.toLong() + groups[it].bottom) - (groups[row].top.toLong() + groups[row].bottom))
            }
            combinedTexts[row] = "${groups[logo].text} ${groups[row].text}"
            // Every candidate is dropped from the output, not just the one that was prepended.
            consumedLogos += candidates
        }
        // Keeps the original group order, minus consumed logos.
        return groups.indices.filter { it !in consumedLogos }.map { combinedTexts[it] ?: groups[it].text }
    }

    /**
     * Two boxes share a row when their vertical overlap is at least 65% of the taller height and
     * their centers are within 35% of the shorter height. For example, two 20-high boxes at tops 0
     * and 5 overlap by 15 (≥13) and their centers are 5 apart (≤7), so they match. Long sums avoid
     * Int overflow.
     */
    private fun sameRow(first: ParcelOcrLine, second: ParcelOcrLine): Boolean {
        val firstHeight = first.bottom - first.top
        val secondHeight = second.bottom - second.top
        val overlap = min(first.bottom, second.bottom) - max(first.top, second.top)
        val centerDistance = abs((first.top.toLong() + first.bottom) - (second.top.toLong() + second.bottom)).toDouble() / 2.0

        return overlap >= max(firstHeight, secondHeight) * 0.65 &&
            centerDistance <= min(firstHeight, secondHeight) * 0.35
    }
}
