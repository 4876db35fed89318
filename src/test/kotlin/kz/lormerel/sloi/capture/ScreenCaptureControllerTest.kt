/*
 * Runs ScreenCaptureController on top of the TestScreen shadows. The grant comes from
 * TestScreen.grant(), pictures are pushed with TestScreen.show, and every controller callback
 * appends to a plain list that the tests inspect. Frames move only when the main looper is
 * advanced with idle, so each test alternates screen changes, requests and idle calls in a set
 * order. The controller is closed after every test.
 */
package kz.lormerel.sloi.capture

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMirroredVirtualDisplay::class, ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class])
class ScreenCaptureControllerTest {
    /**
     * The application context, which TestScreen's per-application state is also keyed by.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Stop, error, resize and visibility callbacks as text, so one list shows both which events
     * fired and their order.
     */
    private val events = mutableListOf<String>()
    /**
     * Frames delivered to successful requestFrame calls.
     */
    private val frames = mutableListOf<CapturedProjectionFrame>()
    /**
     * Errors delivered to failed requestFrame calls.
     */
    private val errors = mutableListOf<Exception>()
    /**
     * Timed-frame observations, sent only while observation is enabled.
     */
    private val observations = mutableListOf<CaptureFrameObservation>()
    private val controller = ScreenCaptureController(
        context = context,
        resultCode = Activity.RESULT_OK,
        resultData = TestScreen.grant(),
        onStopped = { events += "stopped" },
        onProjectionError = { events += "error ${it.message}" },
        onProjectionSizeChanged = { width, height -> events += "size ${width}x$height" },
        onExternalContentVisibilityChanged = { events += "visible $it" },
        onTimedFrame = { observations += it },
    )

    @After
    fun closeController() = controller.close()

    /**
     * Same size as the virtual display this test class expects, so the shadow reader queues it
     * without scaling.
     */
    private fun screen(color: Int) = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * idleFor runs main-looper tasks due within that much virtual time; with 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun request(minimum: Long, cached: Boolean = false) =
        controller.requestFrame(minimum, cached, onFrame = { frames += it }, onError = { errors += it })

    @Test
    @Suppress("DEPRECATION") // Display.width/height: the virtual display's size as Android reports it
    fun startMirrorsTheScreenAndDeliversOnlyFramesFromTheMinimumOn() {
        TestScreen.show(screen(Color.RED))
        controller.start()
        // The controller's virtual display, found by its name among all displays.
        val display = context.getSystemService(DisplayManager::class.java)!!.displays.single { it.name == "SLOI capture" }
        assertEquals(320, display.width)
        assertEquals(470, display.height)

        idle()
        // The red frame was queued when the display was created, before this time, so the request
        // below gets nothing.
        val minimum = System.nanoTime()
        request(minimum)
        idle()
        assertTrue(frames.isEmpty())

        TestScreen.show(screen(Color.BLUE))
        idle()
        // single: exactly one frame, the blue one shown after the request.
        val frame = frames.single()
        assertEquals(320 to 470, frame.bitmap.width to frame.bitmap.height)
        // The last pixel, so the full 320×470 area was copied.
        assertEquals(Color.BLUE, frame.bitmap.getPixel(319, 469))
        assertTrue(frame.timestampNanos >= minimum)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun stoppedProjectionFailsPendingAndLaterRequests() {
        controller.start()
        request(System.nanoTime())
        // Fires onStop on the callback the app registered, as a user ending the capture would.
        TestScreen.stopProjection()
        idle()
        assertEquals(listOf("stopped"), events)
        // The request that was waiting fails once.
        assertEquals(1, errors.size)

        // After a stop, even the lowest minimum fails.
        request(1L)
        idle()
        assertEquals(2, errors.size)
        assertTrue(frames.isEmpty())
    }

    @Test
    fun cancelDropsThePendingRequestAndManualRequestsFallBackToTheHeldFrame() {
        TestScreen.show(screen(Color.GREEN))
        controller.start()
        idle()
        // The cancelled request gets nothing, even after a new blue screen and a full second.
        request(System.nanoTime(), cached = true)
        controller.cancelPendingFrame()
        TestScreen.show(screen(Color.BLUE))
        idle(1000)
        assertTrue(frames.isEmpty())

        // A still screen sends no new frame: the held one is delivered after the wait.
        request(System.nanoTime(), cached = true)
        // The blue picture is now the held frame; with no newer frame nothing arrives within 100
        // ms, and the held frame comes within the next 300 ms.
        idle(100)
        assertTrue(frames.isEmpty())
        idle(300)
        assertEquals(Color.BLUE, frames.single().bitmap.getPixel(0, 0))
    }

    @Test
    fun observedFramesAreThrottledAndTheLastOfABurstIsStillSampled() {
        controller.start()
        // Observation starts only once enabled; setFrameObservationEnabled(false) below stops it
        // again.
        controller.setFrameObservationEnabled(true)
        idle()
        // Three changes 100 ms apart.
        for (color in listOf(Color.RED, Color.GREEN, Color.BLUE)) {
            TestScreen.show(screen(color))
            idle(100)
        }
        // Quiet long enough for a sample held back by the throttle to be sent.
        idle(500)
        // Two observations, the first and the last of the burst, at least 250 ms apart.
        assertEquals(2, observations.size)
        val (first, last) = observations
        assertTrue(last.observedAtMillis - first.observedAtMillis >= 250)
        assertTrue(last.timestampNanos > first.timestampNanos)
        assertTrue(last.fingerprint.isMeaningfullyDifferentFrom(first.fingerprint))
        assertEquals(320, last.fingerprint.width)

        // Once disabled, a new picture adds no observation.
        controller.setFrameObservationEnabled(false)
        TestScreen.show(screen(Color.BLACK))
        idle(500)
        assertEquals(2, observations.size)
    }

    @Test
    fun projectionResizeAndVisibilityReachTheCallbacks() {
        controller.start()
        // Both reports go through the grant's callback and reach the controller's callbacks in the
        // same order.
        TestScreen.resizeContent(200, 300)
        TestScreen.setContentVisible(false)
        idle()
        assertEquals(listOf("size 200x300", "visible false"), events)

        request(1L)
        TestScreen.show(screen(Color.RED))
        idle()
        val frame = frames.single()
        // The frame follows the resized content; the shadow reader scales the 320×470 picture down
        // to 200×300.
        assertEquals(200 to 300, frame.bitmap.width to frame.bitmap.height)
        assertEquals(1L, frame.epoch)

        // After close, a visibility change no longer reaches the callbacks.
        controller.close()
        TestScreen.setContentVisible(true)
        idle()
        assertEquals(2, events.size)
    }
}
