/*
 * Stateless rules that merge refresh requests, choose what to do after OCR finishes, and accept
 * only results from the current generation.
 */
package kz.lormerel.sloi.overlay

/**
 * Pure scheduling rules for overlay refreshes.
 */
object OverlayRefreshPolicy {
    fun mergePending(
        existing: PendingOverlayRefresh?,
        nowMillis: Long,
        delayMillis: Long,
        cause: RefreshCause,
        hasDisplayedFrame: Boolean,
        targetMatches: Boolean
    ): PendingOverlayRefresh? {
        // When the target does not match, the pending refresh comes back unchanged, before the
        // delay is even checked.
        if (!targetMatches) return existing
        require(delayMillis >= 0L) { "delayMillis must not be negative" }
        val requested = PendingOverlayRefresh(
            dueAtMillis = nowMillis + delayMillis,
            cause = cause,
            preserveDisplayedFrame = hasDisplayedFrame
        )
        if (existing == null) return requested
        // The earlier deadline wins, and a tie keeps the existing entry. The preserve flag is
        // OR'ed, so a merge never drops it. For example, with an existing refresh due at 1500, now
        // 1000 and delay 200, the result is due at 1200 with the new cause.
        val earliest = if (requested.dueAtMillis < existing.dueAtMillis) requested else existing
        return earliest.copy(preserveDisplayedFrame = existing.preserveDisplayedFrame || hasDisplayedFrame)
    }

    fun decideAfterOcr(
        hasDisplayedFrame: Boolean,
        sameViewport: Boolean,
        hasRegions: Boolean
    ): OverlayOcrAction = when {
        hasDisplayedFrame && sameViewport -> OverlayOcrAction.KEEP_CURRENT
        hasDisplayedFrame && hasRegions -> OverlayOcrAction.TRANSLATE_AND_SWAP
        hasDisplayedFrame -> OverlayOcrAction.KEEP_AND_RETRY
        hasRegions -> OverlayOcrAction.TRANSLATE_AND_SHOW
        else -> OverlayOcrAction.CLEAR_EMPTY
    }

    /** A completed OCR may publish only through its exact generation. */
    fun acceptResult(requestGeneration: Long, activeGeneration: Long): Boolean =
        requestGeneration == activeGeneration
}
