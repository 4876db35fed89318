/*
 * Decides whether two sets of OCR text boxes show the same screen content by pairing boxes on
 * position and then scoring their text. Snapshots are built through fromAnchors, which drops blank
 * text. The two public checks pass different thresholds to one private comparison. That comparison
 * checks anchor counts, greedily pairs anchors that overlap in position, and requires enough good
 * pairs. Text similarity first rejects pairs whose numbers differ, ignoring durations and clock
 * times in timer-like text, and then uses normalized Levenshtein distance.
 */
package kz.lormerel.sloi.ocr

import kotlin.math.abs

internal class OcrViewportSnapshot private constructor(
    private val anchors: List<TextAnchor>
) {
    /**
     * This is the loose check. With 0.72 ratios, 10 versus 8 anchors passes the count gate (0.8),
     * and it then needs at least 8 matched anchors, since 8/10 ≥ 0.72 but 7/10 is not.
     */
    fun isEquivalentTo(other: OcrViewportSnapshot): Boolean =
        isEquivalentTo(
            other = other,
            minimumCountRatio = MIN_COUNT_RATIO,
            minimumMatchRatio = MIN_MATCH_RATIO,
            minimumTextSimilarity = MIN_TEXT_SIMILARITY
        )

    /**
     * This is the strict check. All ratios are 1.0, so both snapshots need the same anchor count,
     * every anchor must find a partner, and each pair needs a text similarity of exactly 1.0:
     * equal normalized text and no numeric mismatch.
     */
    fun isOverlayEquivalentTo(other: OcrViewportSnapshot): Boolean =
        isEquivalentTo(
            other = other,
            minimumCountRatio = OVERLAY_COUNT_RATIO,
            minimumMatchRatio = OVERLAY_MATCH_RATIO,
            minimumTextSimilarity = OVERLAY_TEXT_SIMILARITY
        )

    private fun isEquivalentTo(
        other: OcrViewportSnapshot,
        minimumCountRatio: Double,
        minimumMatchRatio: Double,
        minimumTextSimilarity: Double
    ): Boolean {
        // Two empty snapshots count as equivalent, and an empty one never equals a non-empty one.
        // This also keeps the later divisions away from a zero size.
        if (anchors.isEmpty() || other.anchors.isEmpty()) {
            return anchors.isEmpty() && other.anchors.isEmpty()
        }

        val minimumAnchors = minOf(anchors.size, other.anchors.size)
        val maximumAnchors = maxOf(anchors.size, other.anchors.size)
        // Example: 5 versus 8 anchors gives 0.625, which is below 0.72, so the method returns
        // false before any matching.
        if (minimumAnchors.toDouble() / maximumAnchors.toDouble() < minimumCountRatio) return false

        // Largest anchors claim their best geometric match first; each match is consumed once.
        val remaining = other.anchors.toMutableList()
        // Among the remaining boxes that match geometrically, the one with the highest text
        // similarity is chosen, and ties go to the earliest index. If that best candidate still
        // falls below the threshold, the anchor counts as unmatched and nothing is consumed.
        val matchedCanonical = anchors.sortedByDescending { it.width * it.height }.count { canonical ->
            val matchIndex = remaining.indices
                .filter { index ->
                    geometryMatches(canonical, remaining[index])
                }
                .maxByOrNull { index ->
                    textSimilarity(canonical.text, remaining[index].text)
                } ?: return@count false

            val matched = remaining[matchIndex]
            if (textSimilarity(canonical.text, matched.text) < minimumTextSimilarity) {
                return@count false
            }
            // Removing the partner stops two canonical anchors from claiming the same box.
            remaining.removeAt(matchIndex)
            true
        }
        // Dividing by the larger size means unmatched extra anchors on either side lower the
        // ratio.
        return matchedCanonical.toDouble() / maximumAnchors.toDouble() >= minimumMatchRatio
    }

    companion object {
        private const val MIN_COUNT_RATIO = 0.72
        private const val MIN_MATCH_RATIO = 0.72
        private const val MIN_TEXT_SIMILARITY = 0.72
        private const val OVERLAY_COUNT_RATIO = 1.0
        private const val OVERLAY_MATCH_RATIO = 1.0
        private const val OVERLAY_TEXT_SIMILARITY = 1.0
        private val VOLATILE_TIMER_CONTEXT = listOf("倒计时", "还剩", "剩余", "后恢复", "即将结束", "内下单")
        private val TIME_UNIT_PATTERN = Regex("""\d+(?:[.,]\d+)?\s*(?:天|小时|分钟|秒)""")
        private val CLOCK_PATTERN = Regex("""(?<!\d)\d{1,2}:\d{2}(?::\d{2})?(?:[.,]\d+)?(?!\d)""")
        private val NUMBER_PATTERN = Regex("""\d+(?:[.,]\d+)?""")

        /**
         * Whitespace-only boxes are dropped here, so they never affect counts or matching.
         */
        fun fromAnchors(anchors: List<TextAnchor>): OcrViewportSnapshot =
            OcrViewportSnapshot(anchors.filter { it.text.isNotBlank() })

        /**
         * Overlap is measured against the smaller box's area, so a small box lying mostly inside a
         * large one matches. For example, 100 units² of overlap with a smaller box of 200 units²
         * gives 0.5 ≥ 0.48.
         */
        private fun geometryMatches(first: TextAnchor, second: TextAnchor): Boolean {
            val xOverlap = (minOf(first.right, second.right) - maxOf(first.left, second.left))
                .coerceAtLeast(0)
            val yOverlap = (minOf(first.bottom, second.bottom) - maxOf(first.top, second.top))
                .coerceAtLeast(0)
            val overlapArea = xOverlap * yOverlap
            val minimumArea = minOf(first.width * first.height, second.width * second.height)
                .coerceAtLeast(1)
            if (overlapArea.toDouble() / minimumArea.toDouble() >= 0.48) return true

            // Fall back to comparing box centers when the overlap is too small.
            val firstCenterX = (first.left + first.right) / 2
            val firstCenterY = (first.top + first.bottom) / 2
            val secondCenterX = (second.left + second.right) / 2
            val secondCenterY = (second.top + second.bottom) / 2
            // Tolerances scale with the smaller box but never go below 12 horizontally or 10
            // vertically. For example, widths 90 and 60 allow a center shift of 20.
            val maximumHorizontalDistance = maxOf(12, minOf(first.width, second.width) / 3)
            val maximumVerticalDistance = maxOf(10, minOf(first.height, second.height) / 2)
            return abs(firstCenterX - secondCenterX) <= maximumHorizontalDistance &&
                abs(firstCenterY - secondCenterY) <= maximumVerticalDistance
        }

        private fun textSimilarity(first: String, second: String): Double {
            // If either text has digits outside any timer parts, the number runs must agree
            // exactly and in order. So texts differing only by 3 versus 8 score 0.0, however close
            // the rest is.
            if ((containsStableNumber(first) || containsStableNumber(second)) &&
                numericSignature(first) != numericSignature(second)
            ) {
                return 0.0
            }
            val normalizedFirst = normalize(first)
            val normalizedSecond = normalize(second)
            if (normalizedFirst == normalizedSecond) return 1.0
            if (normalizedFirst.isEmpty() || normalizedSecond.isEmpty()) return 0.0
            val distance = levenshtein(normalizedFirst, normalizedSecond)
            // Example: normalized "abcd" versus "abce" have distance 1, giving 1 - 1/4 = 0.75.
            return 1.0 - distance.toDouble() / maxOf(normalizedFirst.length, normalizedSecond.length)
        }

        /**
         * Timer parts are stripped first. Then only Han characters, lowercased ASCII letters and
         * digits are kept, so spaces, punctuation and other scripts are ignored when comparing.
         */
        private fun normalize(value: String): String = buildString(value.length) {
            val stableValue = withoutVolatileTimer(value)
            val preserveNumbers = stableValue.any { it.isDigit() }
            for (character in stableValue.lowercase()) {
                val script = Character.UnicodeScript.of(character.code)
                if (script == Character.UnicodeScript.HAN ||
                    character in 'a'..'z' ||
                    (preserveNumbers && character.isDigit())
                ) {
                    append(character)
                }
            }
        }

        private fun containsStableNumber(value: String): Boolean =
            withoutVolatileTimer(value).any { it.isDigit() }

        /**
         * Commas become dots and runs are joined with "|". For example, "1,5 and 2" becomes
         * "1.5|2".
         */
        private fun numericSignature(value: String): String =
            NUMBER_PATTERN.findAll(withoutVolatileTimer(value))
                .joinToString("|") { it.value.replace(',', '.') }

        // Strips countdown durations and clock times from text that looks like a running timer.
        private fun withoutVolatileTimer(value: String): String {
            // Text counts as a timer only if it contains one of the context keywords; otherwise it
            // is returned unchanged.
            val isVolatileTimerAnchor = VOLATILE_TIMER_CONTEXT.any { contextKeyword ->
                contextKeyword in value
            }
            if (!isVolatileTimerAnchor) return value

            // Unit durations are removed before clock times. The lookarounds stop a clock pattern
            // from matching inside a longer digit run.
            return CLOCK_PATTERN.replace(TIME_UNIT_PATTERN.replace(value, ""), "")
        }

        private fun levenshtein(first: String, second: String): Int {
            // This uses two-row dynamic programming. previous holds the distances from the
            // processed prefix of first to each prefix of second, so memory grows only with
            // second's length.
            var previous = IntArray(second.length + 1) { it }
            for (firstIndex in first.indices) {
                val current = IntArray(second.length + 1)
                current[0] = firstIndex + 1
                for (secondIndex in second.indices) {
                    val substitutionCost = if (first[firstIndex] == second[secondIndex]) 0 else 1
                    current[secondIndex + 1] = minOf(
                        current[secondIndex] + 1,
                        previous[secondIndex + 1] + 1,
                        previous[secondIndex] + substitutionCost
                    )
                }
                previous = current
            }
            // The last cell holds the full edit distance. When first is empty, the loop never runs
            // and the result is second.length.
            return previous[second.length]
        }
    }
}
