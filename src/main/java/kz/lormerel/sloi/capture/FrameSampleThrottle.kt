/*
 * Limits samples using caller-supplied millisecond times. Long.MIN_VALUE marks "no sample yet", so
 * the first accept always succeeds.
 */
package kz.lormerel.sloi.capture

/**
 * Accepts at most one frame sample per interval.
 */
class FrameSampleThrottle(
    private val intervalMs: Long = 250L
) {
    private var lastSampleMs = Long.MIN_VALUE

    fun reset() {
        lastSampleMs = Long.MIN_VALUE
    }

    fun remainingDelayMs(nowMs: Long): Long {
        if (lastSampleMs == Long.MIN_VALUE) return 0L
        // With an interval of 250, a last sample at 1000 and now at 1100, 150 ms remain.
        return (intervalMs - (nowMs - lastSampleMs)).coerceAtLeast(0L)
    }

    fun accept(nowMs: Long): Boolean {
        if (remainingDelayMs(nowMs) > 0L) return false
        lastSampleMs = nowMs
        return true
    }
}
