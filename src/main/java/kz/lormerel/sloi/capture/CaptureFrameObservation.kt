/*
 * Pairs a frame fingerprint with its nanosecond timestamp and millisecond observation time.
 */
package kz.lormerel.sloi.capture

data class CaptureFrameObservation(
    val fingerprint: FrameFingerprint,
    val timestampNanos: Long,
    val observedAtMillis: Long,
)
