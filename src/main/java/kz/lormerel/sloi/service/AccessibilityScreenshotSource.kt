/*
 * Takes screenshots through the accessibility service, either of the whole default display or of
 * one window, and hands each result over as a CapturedScreen built by one shared callback. Results
 * arrive on the service's main executor. The callback copies the hardware-backed image into a
 * software ARGB_8888 bitmap and then releases the hardware bitmap and buffer, so only the copy,
 * which the caller then owns, leaves this class.
 */
package kz.lormerel.sloi.service

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.Display
import android.view.WindowManager

class AccessibilityScreenshotSource(
    private val service: AccessibilityService,
) {

    /**
     * Below Android 11 (API 30) it reports an internal error through onFailure instead of
     * capturing.
     */
    fun captureDisplay(
        onSuccess: (CapturedScreen) -> Unit,
        onFailure: (Int) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
            return
        }
        service.takeScreenshot(
            Display.DEFAULT_DISPLAY,
            service.mainExecutor,
            callback(contentBounds = null, onSuccess, onFailure),
        )
    }

    /**
     * Returns false without calling back below Android 14 (API 34), for a negative id, for an id
     * not in the current window list, or for a window with empty screen bounds. True means the
     * result will come through the callbacks, with the window's screen bounds as contentBounds.
     */
    fun captureWindow(
        windowId: Int,
        onSuccess: (CapturedScreen) -> Unit,
        onFailure: (Int) -> Unit,
    ): Boolean {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            windowId < 0
        ) return false
        val window = service.windows.firstOrNull { candidate ->
            candidate.id == windowId
        } ?: return false
        val contentBounds = Rect().also(window::getBoundsInScreen)
        if (contentBounds.isEmpty) return false

        service.takeScreenshotOfWindow(
            windowId,
            service.mainExecutor,
            callback(contentBounds, onSuccess, onFailure),
        )
        return true
    }

    private fun callback(
        contentBounds: Rect?,
        onSuccess: (CapturedScreen) -> Unit,
        onFailure: (Int) -> Unit,
    ) = object : AccessibilityService.TakeScreenshotCallback {
        // Any exception here, including one thrown by onSuccess itself, becomes
        // ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR. The canvas takes the maximum window size but is
        // never smaller than the bitmap, and display captures use the whole bitmap as
        // contentBounds.
        override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
            val hardwareBuffer = screenshot.hardwareBuffer
            var hardwareBitmap: Bitmap? = null
            try {
                hardwareBitmap = Bitmap.wrapHardwareBuffer(
                    hardwareBuffer,
                    screenshot.colorSpace,
                )
                val bitmap = hardwareBitmap
                    ?.copy(Bitmap.Config.ARGB_8888, false)
                    ?: throw IllegalStateException("Android returned an unreadable screenshot")

                val windowMetrics = service
                    .getSystemService(WindowManager::class.java)!!
                    .maximumWindowMetrics
                val bounds = windowMetrics.bounds
                onSuccess(
                    CapturedScreen(
                        bitmap = bitmap,
                        contentBounds = contentBounds?.let(::Rect)
                            ?: Rect(0, 0, bitmap.width, bitmap.height),
                        canvasWidth = bounds.width().coerceAtLeast(bitmap.width),
                        canvasHeight = bounds.height().coerceAtLeast(bitmap.height),
                    ),
                )
            } catch (_: Exception) {
                onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
            } finally {
                hardwareBitmap?.recycle()
                hardwareBuffer.close()
            }
        }

        override fun onFailure(errorCode: Int) = onFailure(errorCode)
    }
}
