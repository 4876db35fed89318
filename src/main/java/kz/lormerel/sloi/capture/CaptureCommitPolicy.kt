/*
 * Decides whether OCR anchors captured earlier can be reused for the latest anchors, and maps each
 * latest anchor to a captured index. reusePlan first pairs anchors whose trimmed text and bounds
 * are identical. It then pairs the rest by trimmed text alone. It rejects the plan with a reason
 * when the counts differ, any text is blank, or a key repeats. matches is a stricter in-order
 * check that requires equal bounds plus per-anchor snapshot equivalence.
 */
package kz.lormerel.sloi.capture

import kz.lormerel.sloi.ocr.OcrViewportSnapshot
import kz.lormerel.sloi.ocr.TextAnchor

object CaptureCommitPolicy {
    /**
     * Key for exact pairing; data-class equality compares trimmed text and all four bounds
     * together.
     */
    private data class ExactAnchor(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    enum class ReuseMismatch {
        NONE,
        COUNT,
        CONTENT,
        AMBIGUOUS,
    }

    data class ReusePlan(
        val preparedIndexByLatest: List<Int>?,
        val mismatch: ReuseMismatch,
    )

    /**
     * Trims the text so that whitespace alone does not block an exact match.
     */
    private fun ExactAnchor(anchor: TextAnchor) = ExactAnchor(
        text = anchor.text.trim(),
        left = anchor.left,
        top = anchor.top,
        right = anchor.right,
        bottom = anchor.bottom,
    )

    /**
     * Example: captured [A at (0,0), B at (10,0)] and latest [B at (10,0), A at (0,5)]. B pairs
     * exactly with captured index 1, and A pairs by text with index 0, giving [1, 0].
     */
    fun reusePlan(captured: List<TextAnchor>, latest: List<TextAnchor>): ReusePlan {
        fun reject(mismatch: ReuseMismatch): ReusePlan = ReusePlan(null, mismatch)
        if (captured.size != latest.size) return reject(ReuseMismatch.COUNT)
        /**
         * Empty lists are rejected as CONTENT even though their counts agree.
         */
        if (captured.isEmpty()) return reject(ReuseMismatch.CONTENT)
        if ((captured + latest).any { it.text.isBlank() }) return reject(ReuseMismatch.CONTENT)

        val capturedByExact = captured.withIndex().groupBy { (_, anchor) ->
            ExactAnchor(anchor)
        }.mapValues { it.value.map { entry -> entry.index } }
        val latestByExact = latest.withIndex().groupBy { (_, anchor) ->
            ExactAnchor(anchor)
        }.mapValues { it.value.map { entry -> entry.index } }
        /**
         * A repeated exact key on either side would leave the exact pairing ambiguous.
         */
        if (capturedByExact.values.any { it.size != 1 } || latestByExact.values.any { it.size != 1 }) {
            return reject(ReuseMismatch.AMBIGUOUS)
        }

        /**
         * -1 marks latest anchors that the exact pass leaves unmatched.
         */
        val preparedIndexByLatest = IntArray(latest.size) { -1 }
        val consumed = mutableSetOf<Int>()
        latest.forEachIndexed { latestIndex, anchor ->
            capturedByExact[ExactAnchor(anchor)]?.let { matches ->
                val preparedIndex = matches.single()
                preparedIndexByLatest[latestIndex] = preparedIndex
                consumed += preparedIndex
            }
        }

        val remainingCaptured = captured.indices.filterNot { it in consumed }
        val capturedByText = remainingCaptured.groupBy { index -> captured[index].text.trim() }
        val remainingLatest = latest.indices.filter { index -> preparedIndexByLatest[index] < 0 }
        val latestByText = remainingLatest.groupBy { index -> latest[index].text.trim() }
        /**
         * The leftovers on both sides must carry the same set of texts, or the content has
         * changed.
         */
        if (capturedByText.keys != latestByText.keys) return reject(ReuseMismatch.CONTENT)
        for ((text, latestIndices) in latestByText) {
            val preparedIndices = capturedByText.getValue(text)
            // Two leftovers with the same text could pair either way, so the plan refuses to
            // guess.
            if (latestIndices.size != 1 || preparedIndices.size != 1) {
                return reject(ReuseMismatch.AMBIGUOUS)
            }
            preparedIndexByLatest[latestIndices.single()] = preparedIndices.single()
        }
        return ReusePlan(preparedIndexByLatest.toList(), ReuseMismatch.NONE)
    }

    /**
     * Bounds must match position by position before content equivalence is checked anchor by
     * anchor.
     */
    fun matches(captured: List<TextAnchor>, latest: List<TextAnchor>): Boolean {
        if (captured.size != latest.size) return false
        val sameBoundsInOrder = captured.zip(latest).all { (capturedAnchor, latestAnchor) ->
            capturedAnchor.left == latestAnchor.left && capturedAnchor.top == latestAnchor.top &&
                capturedAnchor.right == latestAnchor.right && capturedAnchor.bottom == latestAnchor.bottom
        }
        if (!sameBoundsInOrder) return false
        return captured.zip(latest).all { (capturedAnchor, latestAnchor) ->
            OcrViewportSnapshot.fromAnchors(listOf(capturedAnchor)).isOverlayEquivalentTo(
                OcrViewportSnapshot.fromAnchors(listOf(latestAnchor)),
            )
        }
    }

    /**
     * Only automatic captures that changed since capture need validation.
     */
    fun needsValidation(automatic: Boolean, changedSinceCapture: Boolean) =
        automatic && changedSinceCapture
}
