package kz.lormerel.sloi.overlay

/**
 * Each value needs its own colour and description branch in FloatingBubbleView.
 */
enum class BubbleState {
    READY,
    ACTIVE,
    /** Translation job is running; tap cancels it. */
    BUSY,
    RESULT,
    ERROR,
}
