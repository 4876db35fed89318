/*
 * Exercises OverlayController under Robolectric with overlay permission granted by default. The
 * tests cover attaching the bubble window, drawing a translated frame beneath it, hiding both
 * windows for a capture, bubble touches, parcel-number memory and the capture probe. Each test
 * attaches through the controller and then idles the main looper so that queued window work runs.
 * tearDown closes the controller and resets the shared ScreenDraftMemory and InternalUiState
 * singletons so that no state carries into the next test.
 */
package kz.lormerel.sloi.overlay

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kz.lormerel.sloi.InternalUiState
import kz.lormerel.sloi.capture.TestScreen
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val windowManager = app.getSystemService(WindowManager::class.java)!!
    /**
     * Counts onTapped calls: a plain tap must add one, while a long press or a drag must add none.
     */
    private var taps = 0
    private lateinit var controller: OverlayController

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        controller = OverlayController(app, onTapped = { taps++ }, onOverlayHidden = {})
    }

    @After
    fun tearDown() {
        controller.close()
        ScreenDraftMemory.clear()
        InternalUiState.cancelOpen()
    }


    private fun bubble(): FloatingBubbleView = TestScreen.overlays().filterIsInstance<FloatingBubbleView>().last()

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; with 0 it runs only
     * what is already queued.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Renders the view into a white bitmap the size of the whole screen, shifted to the view's
     * on-screen position, so pixel checks can use screen coordinates such as the region box.
     */
    private fun View.drawnOnScreen(): Bitmap {
        val screen = windowManager.maximumWindowMetrics.bounds
        val location = IntArray(2).also { getLocationOnScreen(it) }
        return Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.WHITE)
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            draw(canvas)
        }
    }

    @Test
    fun drawsTheTranslatedFrameOverTheScreenAndHidesIt() {
        // Without permission, attach returns false but leaves attachError null and adds no window,
        // so a missing permission is not reported as an attach error.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(controller.attach())
        assertNull(controller.attachError)
        assertTrue(TestScreen.overlays().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(controller.attach())
        idle()
        val bubbleParams = bubble().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, bubbleParams.type)

        val screen = windowManager.maximumWindowMetrics.bounds
        // A 200×50 box in screen pixels; the translation window is expected to paint its region at
        // these same coordinates.
        val box = Rect(20, 40, 220, 90)
        controller.show(
            RenderFrame(
                screen.width(), screen.height(),
                listOf(RenderRegion(1, "你好世界", "Привет, мир", box, Color.WHITE, Color.BLACK, false)),
            ),
        )
        idle()
        assertTrue(controller.isTranslationVisible())
        val translation = TestScreen.overlays().filterIsInstance<TranslationOverlayView>().single()
        val translationParams = translation.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, translationParams.type)
        assertTrue(translationParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        // The bubble stays above the translation.
        assertTrue(TestScreen.overlays().last() is FloatingBubbleView)

        // The region's box is filled with the overlay background and carries light text.
        val drawn = translation.drawnOnScreen()
        // Pixel (22, 42), just inside the box corner, must equal the overlay background colour
        // exactly.
        assertEquals(HighContrastOverlayStyle.BACKGROUND_COLOR, drawn.getPixel(box.left + 2, box.top + 2))
        // Counts the pixels in the 200×50 box whose red channel exceeds 200; against the dark fill
        // these belong to the light text, and more than 50 of them must be found.
        val light = (box.left until box.right).sumOf { x ->
            (box.top until box.bottom).count { y -> Color.red(drawn.getPixel(x, y)) > 200 }
        }
        assertTrue("text pixels: $light", light > 50)

        // A manual capture hides both windows first and answers only after they are gone.
        var prepared = false
        // Both windows are hidden at once, but the callback is delayed; 150 ms of looper time is
        // enough for it to run, so a capture made in the callback sees neither window.
        controller.prepareForCapture { prepared = true }
        assertFalse(controller.isTranslationVisible())
        assertEquals(View.GONE, bubble().visibility)
        assertFalse(prepared)
        idle(150)
        assertTrue(prepared)
        // restoreBubble brings back only the bubble. The translation returns through
        // restoreTranslationAfterUnchangedCapture, which gives true here because a frame was
        // visible before the capture.
        controller.restoreBubble()
        assertEquals(View.VISIBLE, bubble().visibility)
        assertTrue(controller.restoreTranslationAfterUnchangedCapture())

        // After hideTranslation the view stays attached but GONE, and an unchanged-capture restore
        // has nothing to bring back, so it gives false.
        controller.hideTranslation()
        assertFalse(controller.isTranslationVisible())
        assertFalse(controller.restoreTranslationAfterUnchangedCapture())
        assertEquals(View.GONE, translation.visibility)
    }

    @Test
    fun tapCallsTheSessionLongPressOpensToolsAndDragMovesTheBubble() {
        controller.attach()
        idle()
        val bubble = bubble()
        // Sends a one-pointer event at (x, 10) in the bubble's own coordinates. It is stamped with
        // SystemClock time, which Robolectric ties to the looper clock, so idle() drives the
        // long-press timing.
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_UP, 10f)
        assertEquals(1, taps)

        // A press held for 600 ms of looper time counts as a long press: no tap is counted,
        // InternalUiState turns visible and ScreenToolsActivity is started.
        touch(MotionEvent.ACTION_DOWN, 10f)
        idle(600)
        touch(MotionEvent.ACTION_UP, 10f)
        assertEquals(1, taps)
        assertTrue(InternalUiState.visible)
        assertEquals(
            "kz.lormerel.sloi.ScreenToolsActivity",
            shadowOf(app).nextStartedActivity.component!!.className,
        )

        // Moving 40 px between down and up counts as a drag: the window's x grows by exactly 40
        // and no tap is counted.
        val startX = (bubble.layoutParams as WindowManager.LayoutParams).x
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 50f)
        touch(MotionEvent.ACTION_UP, 50f)
        assertEquals(startX + 40, (bubble.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(1, taps)
    }

    @Test
    fun parcelTextSetsTheBubbleCountAndTheScreenMemory() {
        controller.attach()
        idle()
        // Only the SF line yields a tracking number, so the bubble count is 1, and the memory
        // keeps that number together with the given package.
        controller.observeParcelText(listOf("订单详情", "运单号：SF1234567890123", "已签收"), "com.taobao.taobao")
        assertEquals(1, bubble().parcelCount)
        val snapshot = ScreenDraftMemory.snapshot()
        assertEquals(listOf("SF1234567890123"), snapshot.candidates.map { it.trackingNumber })
        assertEquals("com.taobao.taobao", snapshot.sourcePackage)

        // clearScreenContext resets both the bubble count and the shared ScreenDraftMemory.
        controller.clearScreenContext()
        assertEquals(0, bubble().parcelCount)
        assertTrue(ScreenDraftMemory.snapshot().candidates.isEmpty())
    }

    @Test
    fun captureProbeIsFoundInACaptureOfTheBubbleOnly() {
        controller.attach()
        val screen = windowManager.maximumWindowMetrics.bounds
        // The capture size must match the full screen bounds; half the width is refused.
        assertTrue(controller.isCaptureGeometrySupported(screen.width(), screen.height()))
        assertFalse(controller.isCaptureGeometrySupported(screen.width() / 2, screen.height()))

        // With the probe visible, the bubble drawn at its screen position must carry a mark that
        // captureContainsProbe finds, while an all-white frame of the same size carries none.
        controller.setCaptureProbeVisible(true)
        idle()
        val captured = bubble().drawnOnScreen()
        assertTrue(controller.isCaptureProbeVisible())
        assertTrue(controller.captureContainsProbe(captured))

        val plain = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.WHITE) }
        assertFalse(controller.captureContainsProbe(plain))
    }
}
