package kz.lormerel.sloi.capture

/**
 * Cancels frames requested but not yet delivered, and accepts only frames
 * timestamped at or after the requested minimum. The generation only grows,
 * so a cancellation is never undone.
 */
class FrameDeliveryGuard {
    data class Ticket(
        val generation: Long,
        val minimumTimestampNanos: Long
    )

    private var generation = 0L

    @Synchronized
    fun request(minimumTimestampNanos: Long): Ticket {
        // Each request invalidates every earlier ticket, so a newer request also supersedes an
        // outstanding one.
        generation++
        return Ticket(generation, minimumTimestampNanos)
    }

    @Synchronized
    fun cancel() {
        generation++
    }

    @Synchronized
    fun isCurrent(ticket: Ticket): Boolean = ticket.generation == generation

    /**
     * A zero or negative timestamp is rejected even when the minimum allows it.
     */
    @Synchronized
    fun accepts(
        ticket: Ticket,
        timestampNanos: Long
    ): Boolean = ticket.generation == generation &&
        timestampNanos > 0L &&
        timestampNanos >= ticket.minimumTimestampNanos
}
