/*
 * Schedules a refresh from frame fingerprints. observe records meaningful changes, markCaptured
 * clears the pending state, and dueAtMs gives the deadline.
 */
package kz.lormerel.sloi.capture

internal class CaptureRefreshPolicy(
    private val settleMs: Long = 500L,
    private val maximumDelayMs: Long = 1500L,
) {
    private var previous: FrameFingerprint? = null
    private var previousTimestamp = 0L
    private var firstDirtyAt: Long? = null
    private var lastChangedAt = 0L

    fun reset() {
        previous = null
        previousTimestamp = 0L
        firstDirtyAt = null
        lastChangedAt = 0L
    }

    fun observe(fingerprint: FrameFingerprint, timestampNanos: Long, nowMs: Long) {
        // Frames that are not newer than the last one seen are ignored.
        if (timestampNanos <= previousTimestamp) return
        val changed = previous?.let { fingerprint.isMeaningfullyDifferentFrom(it) } ?: true
        previousTimestamp = timestampNanos
        if (!changed) return
        previous = fingerprint
        if (firstDirtyAt == null) firstDirtyAt = nowMs
        lastChangedAt = nowMs
    }

    fun markCaptured(fingerprint: FrameFingerprint, timestampNanos: Long) {
        // An equal timestamp is accepted, so capturing the last observed frame clears the pending
        // state.
        if (timestampNanos < previousTimestamp) return
        previous = fingerprint
        previousTimestamp = timestampNanos
        firstDirtyAt = null
    }

    fun dueAtMs(): Long? {
        val dirtySince = firstDirtyAt ?: return null
        // With the defaults, dirty at 0 and last change at 1200 give min(1700, 1500) = 1500, so
        // the maximum delay wins.
        return minOf(lastChangedAt + settleMs, dirtySince + maximumDelayMs)
    }

    fun hasPendingChanges(): Boolean = firstDirtyAt != null
}
