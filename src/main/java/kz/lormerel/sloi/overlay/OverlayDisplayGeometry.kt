/*
 * Gathers the full display size and the system-bar and display-cutout insets, whether or not the
 * bars are shown right now. It passes them with the frame size to CaptureViewportResolver. On API
 * 30 and later the values come from the maximum window metrics. Earlier versions read the real
 * display metrics and the view's root insets.
 */
package kz.lormerel.sloi.overlay

import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

@Suppress("DEPRECATION")
fun WindowManager.captureViewportFor(
    view: View,
    width: Int,
    height: Int
): CaptureViewport? {
    val displayWidth: Int
    val displayHeight: Int
    val bars: Insets
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = maximumWindowMetrics
        // If the maximum-window rectangle does not start at the origin, the result is null and the
        // resolver is never called.
        if (metrics.bounds.left != 0 || metrics.bounds.top != 0) return null
        displayWidth = metrics.bounds.width()
        displayHeight = metrics.bounds.height()
        bars = Insets.toCompatInsets(
            metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
        )
    } else {
        val metrics = DisplayMetrics()
        defaultDisplay.getRealMetrics(metrics)
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels
        // When the view has no root insets, the insets count as zero on every side.
        bars = ViewCompat.getRootWindowInsets(view)?.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        ) ?: Insets.NONE
    }
    return CaptureViewportResolver.resolve(
        frameWidth = width,
        frameHeight = height,
        displayWidth = displayWidth,
        displayHeight = displayHeight,
        insetLeft = bars.left,
        insetTop = bars.top,
        insetRight = bars.right,
        insetBottom = bars.bottom
    )
}
