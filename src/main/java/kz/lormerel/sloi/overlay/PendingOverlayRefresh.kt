/*
 * A scheduled refresh: its due time, its cause, and whether the displayed frame is kept.
 */
package kz.lormerel.sloi.overlay

data class PendingOverlayRefresh(
    val dueAtMillis: Long,
    val cause: RefreshCause,
    val preserveDisplayedFrame: Boolean
)
