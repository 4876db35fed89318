package kz.lormerel.sloi.overlay

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import kz.lormerel.sloi.InternalUiState
import kz.lormerel.sloi.ScreenToolsActivity
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory

/**
 * The session's overlay: the S bubble and the translation, each in its own window of the type
 * that [OverlayWindowMode] gives. Every member may be called before [attach] and after [close].
 */
class OverlayController(
    private val context: Context,
    private val onTapped: () -> Unit,
    private val onOverlayHidden: () -> Unit,
) {
    private val windowMode = OverlayWindowMode.APPLICATION_OVERLAY
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val main = Handler(Looper.getMainLooper())
    private val density = context.resources.displayMetrics.density

    private val bubble = FloatingBubbleView(
        context,
        onMove = ::moveBubble,
        onTap = onTapped,
        onLongPress = ::openScreenTools,
    )
    private val translation = TranslationOverlayView(context)

    private val bubbleParams = WindowManager.LayoutParams(
        (BUBBLE_SIZE_DP * density).toInt(),
        (BUBBLE_SIZE_DP * density).toInt(),
        windowMode.windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = context.resources.displayMetrics.widthPixels - width
        y = context.resources.displayMetrics.heightPixels / 3
    }

    /** Touches pass through to the app below; contentAlpha keeps the window under Android's obscuring limit. */
    private val translationParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        windowMode.windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        alpha = windowMode.contentAlpha
    }

    private var hiddenForCapture = false
    private var translationHiddenForCapture = false
    private var internalUiVisible = false

    /** Why the last [attach] failed; null when it failed for want of the overlay permission. */
    var attachError: String? = null
        private set

    /** Adds the bubble window; a repeated call keeps the windows that are already there. */
    fun attach(): Boolean {
        if (bubble.parent != null) return true
        attachError = null
        if (windowMode.requiresDrawOverlaysPermission && !Settings.canDrawOverlays(context)) return false
        return try {
            windowManager.addView(bubble, bubbleParams)
            true
        } catch (error: RuntimeException) {
            attachError = "Android не смог показать кнопку S: ${error.message ?: error.javaClass.simpleName}"
            false
        }
    }

    fun close() {
        main.removeCallbacksAndMessages(null)
        translation.clear()
        if (translation.parent != null) windowManager.removeViewImmediate(translation)
        if (bubble.parent != null) windowManager.removeViewImmediate(bubble)
    }

    fun setBubbleState(state: BubbleState) {
        bubble.state = state
    }

    fun show(frame: RenderFrame) {
        ScreenDraftMemory.recordTranslation(frame)
        translation.showFrame(frame)
        translationHiddenForCapture = false
        updateVisibility()
        // The first translation of a session adds its window under the bubble: the bubble is added
        // again above it. A window Android refuses leaves nothing shown, and the session is told.
        if (bubble.parent != null && translation.parent == null) {
            try {
                windowManager.removeViewImmediate(bubble)
                windowManager.addView(translation, translationParams)
                windowManager.addView(bubble, bubbleParams)
            } catch (error: RuntimeException) {
                close()
                main.post(onOverlayHidden)
            }
        }
    }

    fun hideTranslation(restoreBubble: Boolean = true) {
        translation.clear()
        translationHiddenForCapture = false
        if (restoreBubble) hiddenForCapture = false
        updateVisibility()
    }

    fun isTranslationVisible(): Boolean =
        translation.parent != null && translation.visibility == View.VISIBLE

    /** Shows the translation that [prepareForCapture] hid; true when one is visible again. */
    fun restoreTranslationAfterUnchangedCapture(): Boolean {
        translationHiddenForCapture = false
        updateVisibility()
        return isTranslationVisible()
    }

    /** Hides the bubble and the translation, then calls [onHidden] once they are off the screen. */
    fun prepareForCapture(onHidden: () -> Unit) {
        hiddenForCapture = true
        translationHiddenForCapture = true
        updateVisibility()
        main.postDelayed({ onHidden() }, HIDE_SETTLE_MS)
    }

    fun restoreBubble() {
        hiddenForCapture = false
        updateVisibility()
    }

    fun clearScreenContext() {
        ScreenDraftMemory.clear()
        bubble.parcelCount = 0
    }

    fun clearTranslatedContext() {
        ScreenDraftMemory.clearTranslation()
    }

    fun observeParcelText(visibleLines: List<String>, currentPackage: String) {
        bubble.parcelCount = ScreenDraftMemory.recordSource(visibleLines, currentPackage).size
    }

    fun setCaptureProbeVisible(visible: Boolean) {
        bubble.captureProbeEnabled = visible
    }

    fun isCaptureProbeVisible(): Boolean =
        bubble.isShown && bubble.captureProbeEnabled && bubble.captureProbeDrawn

    /** Samples the probe's cells where the bubble stands on the screen, mapped into the frame. */
    fun captureContainsProbe(bitmap: Bitmap): Boolean {
        // A frame that cannot be placed on the screen cannot prove the probe absent.
        val viewport = windowManager.captureViewportFor(bubble, bitmap.width, bitmap.height) ?: return true
        val location = IntArray(2).also { bubble.getLocationOnScreen(it) }
        val probe = bubble.captureProbeBounds()
        val cellWidth = probe.width() / CaptureProbePattern.COLUMNS
        val cellHeight = probe.height() / CaptureProbePattern.ROWS
        val samples = IntArray(CaptureProbePattern.colors.size) { index ->
            val screenX = location[0] + probe.left + (index % CaptureProbePattern.COLUMNS + 0.5f) * cellWidth
            val screenY = location[1] + probe.top + (index / CaptureProbePattern.COLUMNS + 0.5f) * cellHeight
            bitmap.getPixel(
                ((screenX - viewport.left) * bitmap.width / viewport.width).toInt(),
                ((screenY - viewport.top) * bitmap.height / viewport.height).toInt(),
            )
        }
        return CaptureProbePattern.matches(samples)
    }

    fun isCaptureGeometrySupported(width: Int, height: Int): Boolean =
        windowManager.captureViewportFor(bubble, width, height) != null

    /** SLOI's own screens hide the overlay; the translation shows again when they close. */
    fun setInternalUiVisible(visible: Boolean) {
        internalUiVisible = visible
        updateVisibility()
    }

    private fun updateVisibility() {
        bubble.visibility = if (hiddenForCapture || internalUiVisible) View.GONE else View.VISIBLE
        translation.visibility =
            if (translation.hasFrame() && !translationHiddenForCapture && !internalUiVisible) View.VISIBLE else View.GONE
    }

    private fun moveBubble(dx: Int, dy: Int) {
        bubbleParams.x += dx
        bubbleParams.y += dy
        if (bubble.parent != null) windowManager.updateViewLayout(bubble, bubbleParams)
    }

    /** The long press opens the screen tools, as the bubble's description says. */
    private fun openScreenTools() {
        InternalUiState.beginOpen()
        try {
            context.startActivity(
                Intent(context, ScreenToolsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK),
            )
        } catch (error: ActivityNotFoundException) {
            InternalUiState.cancelOpen()
        }
    }

    private companion object {
        const val BUBBLE_SIZE_DP = 56f
        /** As long as the service lets the capture probe disappear (PROBE_HIDE_SETTLE_MS). */
        const val HIDE_SETTLE_MS = 150L
    }
}
