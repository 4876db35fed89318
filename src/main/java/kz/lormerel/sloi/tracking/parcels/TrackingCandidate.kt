/*
 * Pairs a tracking number with its source line, and toString hides both.
 */
package kz.lormerel.sloi.tracking.parcels

data class TrackingCandidate(
    val trackingNumber: String,
    val sourceLine: String
) {
    override fun toString(): String = "TrackingCandidate([redacted])"
}
