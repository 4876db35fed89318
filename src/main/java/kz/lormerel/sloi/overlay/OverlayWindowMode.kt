/*
 * Holds the single overlay window configuration: an application-overlay window type flagged as
 * needing the draw-over-apps permission, with content at 0.79 alpha.
 */
package kz.lormerel.sloi.overlay

import android.view.WindowManager

/** Closed set of overlay window settings. */
enum class OverlayWindowMode(
    internal val windowType: Int,
    internal val requiresDrawOverlaysPermission: Boolean,
    internal val contentAlpha: Float
) {
    APPLICATION_OVERLAY(
        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        requiresDrawOverlaysPermission = true,
        contentAlpha = 0.79f
    )
}
