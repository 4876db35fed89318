/*
 * Drives ScreenTranslationService end to end under Robolectric, with shadow classes for the
 * virtual display, image reader and surface image, so TestScreen supplies the captured frames.
 * start() sets the auto-refresh preference, shows a bitmap and starts the service with a granted
 * projection result, then waits for a runtime phase. Taps go through the bubble or through the
 * notification's action intents, and results are read from RuntimeState and from the overlay texts
 * that TestScreen reports. tearDown destroys the service unless it has already stopped itself, and
 * it clears ScreenDraftMemory.
 */
package kz.lormerel.sloi.service

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.time.Duration
import kz.lormerel.sloi.capture.ShadowFrameImageReader
import kz.lormerel.sloi.capture.ShadowFrameSurfaceImage
import kz.lormerel.sloi.capture.ShadowMirroredVirtualDisplay
import kz.lormerel.sloi.capture.TestScreen
import kz.lormerel.sloi.overlay.FloatingBubbleView
import kz.lormerel.sloi.overlay.TranslationOverlayView
import kz.lormerel.sloi.settings.SloiPreferences
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory
import kz.lormerel.sloi.translation.OnDeviceTranslator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMirroredVirtualDisplay::class, ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class])
class ScreenTranslationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val windowManager = app.getSystemService(WindowManager::class.java)!!
    /**
     * Robolectric's view of the notification manager; it is used to find the single notification
     * and its actions.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var service: ServiceController<ScreenTranslationService>

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        // A service that stopped itself has already been destroyed inside the test, so it is not
        // destroyed again here.
        if (::service.isInitialized && !shadowOf(service.get()).isStoppedBySelf) service.destroy()
        ScreenDraftMemory.clear()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))


    /** Lets the main thread run, its clock keeping pace with the OCR's background thread, until [done]. */
    private fun runUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        // The deadline uses wall-clock time because OCR runs on a real background thread. Each
        // pass advances the looper clock by 50 ms and then sleeps 50 ms, so the two clocks move
        // together.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The failure message includes the RuntimeState snapshot, which shows the phase the
            // session got stuck in.
            check(System.currentTimeMillis() < deadline) { "timed out; runtime: ${RuntimeState.snapshot}" }
            idle(50)
            Thread.sleep(50)
        }
    }

    /** A shop page: a product picture, then each of [lines] in large black letters; [scroll] moves it up. */
    private fun screen(vararg lines: String, scroll: Int = 0): Bitmap {
        val bounds = windowManager.maximumWindowMetrics.bounds
        return Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.WHITE)
            // The scroll moves everything up. With scroll = 180 the first baseline moves from
            // y=275 to y=95, and the orange rectangle moves from 20..200 to −160..20.
            canvas.translate(0f, -scroll.toFloat())
            canvas.drawRect(30f, 20f, 290f, 200f, Paint().apply { color = Color.rgb(255, 80, 0) })
            val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
            // The baselines fall at 275, 415, 555 and so on, one line every 140 px.
            lines.forEachIndexed { index, line -> canvas.drawText(line, 30f, 275f + index * 140f, paint) }
        }
    }

    private fun start(screen: Bitmap, autoRefresh: Boolean = false, phase: RuntimePhase = RuntimePhase.READY, created: (ScreenTranslationService) -> Unit = {}) {
        SloiPreferences.setAutoRefresh(app, autoRefresh)
        TestScreen.show(screen)
        // As MainActivity starts it with the picker's result.
        val intent = Intent(app, ScreenTranslationService::class.java)
            .setAction(ScreenTranslationService.ACTION_START)
            .putExtra(ScreenTranslationService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            .putExtra(ScreenTranslationService.EXTRA_RESULT_DATA, TestScreen.grant())
        // create runs before startCommand, so the created callback can change the service's
        // fields, such as its translator, before the session begins.
        service = Robolectric.buildService(ScreenTranslationService::class.java, intent).create().also { created(it.get()) }.startCommand(0, 1)
        // Waits until the runtime reaches the expected phase: READY by default, or ERROR for a
        // start that is meant to fail.
        runUntil { RuntimeState.snapshot.phase == phase }
    }

    /** What the user taps in the notification: the action's own intent delivered to the service. */
    private fun notificationAction(label: String) {
        // Exactly one notification is expected, and the action is picked by its visible title.
        val action = notifications.allNotifications.single().actions.single { it.title == label }
        // Robolectric keeps the intent wrapped by the PendingIntent, so the service receives the
        // same intent a tap in the notification would send, under a new start id.
        service.get().onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
    }

    private fun bubble() = TestScreen.overlays().filterIsInstance<FloatingBubbleView>().single()

    /** What Android does with the bubble's window: draws it, probe included; returns the screen with it on top. */
    private fun drawBubble(over: Bitmap = screen()): Bitmap {
        val bubble = bubble()
        val location = IntArray(2).also { bubble.getLocationOnScreen(it) }
        return over.copy(Bitmap.Config.ARGB_8888, true).also {
            val canvas = Canvas(it)
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            bubble.draw(canvas)
        }
    }

    private fun detail() = RuntimeState.snapshot.detail

    @Test
    fun startTapTranslatesTheScreenHideClearsItAndStopEndsTheSession() {
        start(screen("立即购买", "欢迎光临"))
        val notification = notifications.allNotifications.single()
        // The notification offers three actions, in this order: translate, hide, stop.
        assertEquals(listOf("Перевести", "Скрыть", "Остановить"), notification.actions.map { it.title.toString() })
        assertTrue(RuntimeState.snapshot.sessionActive)

        // The glossary knows only the first line; the stand-in translator hands the second back
        // unchanged, so it is not drawn.
        bubble().performClick()
        runUntil { RuntimeState.snapshot.phase == RuntimePhase.SHOWING }
        assertEquals(listOf("Купить сейчас"), TestScreen.overlayTexts())
        assertEquals(1, RuntimeState.snapshot.translatedBlocks)

        // Hiding clears the overlay texts and returns the phase to READY, while the session and
        // the visible bubble remain.
        notificationAction("Скрыть")
        assertEquals(emptyList<String>(), TestScreen.overlayTexts())
        assertEquals(RuntimePhase.READY, RuntimeState.snapshot.phase)
        assertTrue(RuntimeState.snapshot.sessionActive)
        assertEquals(View.VISIBLE, bubble().visibility)

        // Stop makes the service stop itself. The phase becomes STOPPED only after destroy, which
        // also removes the overlays and the notification.
        notificationAction("Остановить")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(RuntimePhase.STOPPED, RuntimeState.snapshot.phase)
        assertFalse(RuntimeState.snapshot.sessionActive)
        assertTrue(TestScreen.overlays().isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aTapAfterAFailedModelLoadLoadsItAgain() {
        // The model can't be had at the start (ML Kit's client fails its download), then it can.
        val client = OnDeviceTranslator::class.java.getDeclaredField("translator").apply { isAccessible = true }
        lateinit var onDevice: Any
        lateinit var working: Translator
        start(screen("立即购买"), phase = RuntimePhase.ERROR) {
            onDevice = ScreenTranslationService::class.java.getDeclaredField("translator").apply { isAccessible = true }.get(it)
            working = client.get(onDevice) as Translator
            // A closed client replaces the working one before startCommand, so the first model
            // load ends in ERROR; the working client is kept so it can be put back.
            client.set(onDevice, Translation.getClient(TranslatorOptions.Builder().setSourceLanguage("zh").setTargetLanguage("ru").build()).apply { close() })
        }
        assertTrue(detail(), detail().startsWith("Не удалось загрузить модель перевода"))
        client.set(onDevice, working)
        // The first tap after the error only reloads the model and returns the phase to READY; a
        // second tap is needed to translate.
        bubble().performClick()
        runUntil { RuntimeState.snapshot.phase == RuntimePhase.READY }
        bubble().performClick()
        runUntil { RuntimeState.snapshot.phase == RuntimePhase.SHOWING }
        assertEquals(listOf("Купить сейчас"), TestScreen.overlayTexts())
    }

    @Test
    fun aScreenWithoutChineseTextShowsNoOverlay() {
        // A page with only Latin text ends in READY with no translation window, and a toast shows
        // the same detail message.
        start(screen("SALE 50%"))
        notificationAction("Перевести")
        runUntil { detail().startsWith("Китайский текст не найден") }
        assertEquals(RuntimePhase.READY, RuntimeState.snapshot.phase)
        assertTrue(TestScreen.overlays().none { it is TranslationOverlayView })
        assertEquals(detail(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCleanCaptureRetranslatesAfterScrollingAndOneShowingTheProbeKeepsTaps() {
        start(screen("立即购买"), autoRefresh = true)
        bubble().performClick()
        drawBubble()
        idle(250)
        // Two fresh frames without the probe prove that the capture leaves SLOI's layer out.
        TestScreen.show(screen("立即购买"))
        idle(50)
        TestScreen.show(screen("立即购买"))
        runUntil { RuntimeState.snapshot.phase == RuntimePhase.SHOWING }
        // After two clean frames the session refreshes on its own, and the detail text says so.
        assertTrue(detail(), "перевод обновляется автоматически" in detail())
        assertEquals(listOf("Купить сейчас"), TestScreen.overlayTexts())

        // The page scrolls to other text: the observed frames bring a new translation, no tap.
        TestScreen.show(screen("提交订单", scroll = 180))
        runUntil { TestScreen.overlayTexts() == listOf("Оформить заказ") }

        // A mode change recalibrates; this time the capture shows the probe (SLOI's layer is in it).
        service.get().onStartCommand(Intent(app, ScreenTranslationService::class.java).setAction(ScreenTranslationService.ACTION_REFRESH_MODE), 0, 3)
        idle()
        // This frame contains the bubble and its probe drawn over the scrolled page, so the
        // capture includes SLOI's own layer.
        val withProbe = drawBubble(screen("提交订单", scroll = 180))
        idle(250)
        TestScreen.show(withProbe)
        // When the clean capture is not confirmed, the session falls back to translating on tap,
        // and the current translation stays SHOWING.
        runUntil { RuntimeState.snapshot.phase == RuntimePhase.SHOWING && detail().startsWith("Чистый захват не подтверждён") }
        assertTrue(detail(), "Перевод по нажатию" in detail())
    }
}
