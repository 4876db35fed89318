/*
 * Clears the screen context on resize only when internal UI is hidden.
 */
package kz.lormerel.sloi.tracking.parcels

object ScreenContextLifecyclePolicy {
    fun shouldClearForResize(internalUiVisible: Boolean): Boolean =
        !internalUiVisible
}
