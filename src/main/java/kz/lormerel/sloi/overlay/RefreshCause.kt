/*
 * The reasons a refresh may be requested, stored as the cause of each pending refresh.
 */
package kz.lormerel.sloi.overlay

enum class RefreshCause {
    MANUAL,
    VIEWPORT_SCROLL,
    TARGET_WINDOW_CHANGE,
    STRUCTURAL_CONTENT,
    CONTENT_NOISE
}
