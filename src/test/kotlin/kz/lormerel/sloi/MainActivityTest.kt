/*
 * Exercises the home screen's start flow: overlay permission, notification permission, the capture
 * guide, the system screen picker, starting ScreenTranslationService, and the 15-second wait for a
 * session. Each test resets the shared RuntimeState to stopped. The screen reacts to
 * RuntimeState.update calls made here as if the service had published them. Permissions are set on
 * Robolectric shadows, and results from settings and the picker are fed back with receiveResult.
 * Compose's main clock is advanced by hand, so timed steps of the flow run only when a test moves
 * it.
 */
package kz.lormerel.sloi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.service.ScreenTranslationService
import kz.lormerel.sloi.settings.SloiPreferences
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the application of the current test's sandbox.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** RuntimeState is one object for the whole test JVM: each test starts from a stopped translator. */
    @Before
    fun stopped() = RuntimeState.update(RuntimePhase.STOPPED, "Переводчик выключен", 0, false)

    /** Grants the overlay and notification permissions; the activity reads them again on resume. */
    private fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.recreate()
    }

    /** Taps Start and lets the permission pump take its step (a 100 ms pause). */
    private fun start() {
        compose.onNodeWithText("Запустить переводчик").performClick()
        // 200 ms covers the 100 ms pause with margin; the manually driven clock would not move on
        // its own.
        compose.mainClock.advanceTimeBy(200)
    }

    /**
     * Pops the next activity started for a result, so each call consumes one start and two calls
     * see two different starts.
     */
    private fun nextForResult() = shadowOf(compose.activity).nextStartedActivityForResult

    /** Taps «Выбрать экран» in the guide and answers the system picker. */
    private fun pickScreen(resultCode: Int, data: Intent?) {
        compose.onNodeWithText("Выбрать экран").performClick()
        val picker = nextForResult()
        shadowOf(compose.activity).receiveResult(picker.intent, resultCode, data)
        // waitForIdle lets the screen handle the picker result before the test asserts on it.
        compose.waitForIdle()
    }

    @Test
    fun homeShowsStoppedStateAndStartWalksOverlayThenNotificationPermission() {
        compose.onNodeWithText("Выключен").assertExists()
        compose.onNodeWithText("Переводчик выключен").assertExists()
        compose.onNodeWithText("Авто").assertExists()
        compose.onNodeWithText("По нажатию").assertExists()
        compose.onAllNodesWithText("Разрешить").assertCountEquals(2)

        start()
        compose.onNodeWithText("Разрешение на вывод поверх экрана").assertExists()
        compose.onNodeWithText("Открыть настройки").performClick()
        val settings = nextForResult()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        // The settings intent must name this app's own package, so the system opens the overlay
        // toggle for this app.
        assertEquals(Uri.parse("package:kz.lormerel.sloi"), settings.intent.data)
        // Back from settings without the permission: the start ends with the hint.
        shadowOf(compose.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Разрешение не включено. В списке выберите SLOI, а не Pinduoduo").assertExists()

        start()
        // This time the permission is granted while settings are open. The start goes on despite
        // RESULT_CANCELED, because the screen checks the permission itself after returning.
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Открыть настройки").performClick()
        shadowOf(compose.activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null)
        compose.mainClock.advanceTimeBy(200)
        // After the next pause the flow requests POST_NOTIFICATIONS, and exactly that one
        // permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun captureGuideCancelOrPickerCancelEndsTheStart() {
        grantPermissions()
        start()
        compose.onNodeWithText("Что нажать дальше").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        // Cancelling the guide ends the start attempt and re-enables Start.
        compose.onNodeWithText("Запустить переводчик").assertIsEnabled()

        start()
        pickScreen(Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Выбор экрана отменён. Доступ не запущен").assertExists()
        // A cancelled picker must not start the service.
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Запустить переводчик").assertIsEnabled()
    }

    @Test
    fun grantedCaptureStartsServiceAndFailsAfterGrace() {
        grantPermissions()
        start()
        // A distinct intent, so the test can check that this same Intent is forwarded as the
        // projection_result_data extra.
        val data = Intent("projection")
        pickScreen(Activity.RESULT_OK, data)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenTranslationService::class.java.name, started.component!!.className)
        assertEquals("kz.lormerel.sloi.action.START", started.action)
        assertEquals(Activity.RESULT_OK, started.getIntExtra("projection_result_code", 0))
        assertEquals(data, started.getParcelableExtra("projection_result_data", Intent::class.java))
        compose.onNodeWithText("Запускаем доступ к экрану…").assertExists()
        // While the start waits, the button reads «Запускаем…» and is disabled, which blocks a
        // second start.
        compose.onNodeWithText("Запускаем…").assertIsNotEnabled()

        // 15 000 ms is the whole grace period. With no READY published inside it, the start fails
        // with the battery hint.
        compose.mainClock.advanceTimeBy(15_000)
        compose.onNodeWithText("Android не запустил работу сервиса. Снимите ограничения батареи для SLOI и попробуйте снова").assertExists()
        compose.onNodeWithText("Запустить переводчик").assertIsEnabled()
    }

    @Test
    fun sessionUpWithinGraceStopsThroughTheService() {
        grantPermissions()
        start()
        pickScreen(Activity.RESULT_OK, Intent())
        // Publishing READY inside the grace ends the wait, so moving 15 s later leaves the
        // session's own message on screen instead of the error.
        RuntimeState.update(RuntimePhase.READY, "Нажмите S", 0, true)
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(15_000)
        compose.onNodeWithText("Нажмите S").assertExists()
        compose.onNodeWithText("Остановить переводчик").performClick()
        // Stop goes through stopService on ScreenTranslationService rather than through a state
        // change.
        assertEquals(ScreenTranslationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // In the ERROR phase the screen offers «Завершить ошибочную сессию», which also stops the
        // service.
        RuntimeState.update(RuntimePhase.ERROR, "Захват прерван", 0, true)
        compose.onNodeWithText("Завершить ошибочную сессию").performClick()
        assertEquals(ScreenTranslationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun stopBeforeTheSessionComesUpPublishesStopped() {
        grantPermissions()
        start()
        pickScreen(Activity.RESULT_OK, Intent())
        compose.onNodeWithText("Остановить переводчик").performClick()
        // Stopping before any READY arrives publishes STOPPED from the activity itself.
        assertEquals(RuntimePhase.STOPPED, RuntimeState.snapshot.phase)
        // The start no longer waits: the grace passes without an error.
        compose.mainClock.advanceTimeBy(15_000)
        // After the grace the screen shows the session-ended text, not the start-failure error.
        compose.onNodeWithText("Сессия завершена. Можно запустить переводчик снова").assertExists()
        compose.onNodeWithText("Запустить переводчик").assertIsEnabled()
    }

    @Test
    fun modeSwitchSavesPreferenceAndTellsARunningSession() {
        compose.onNodeWithText("По нажатию").performClick()
        assertFalse(SloiPreferences.autoRefresh(app))
        // With no session running, switching mode only saves the preference and starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        // With READY published, the same switch also sends REFRESH_MODE to the running service.
        RuntimeState.update(RuntimePhase.READY, "Нажмите S", 0, true)
        compose.onNodeWithText("Авто").performClick()
        assertTrue(SloiPreferences.autoRefresh(app))
        assertEquals("kz.lormerel.sloi.action.REFRESH_MODE", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun eachButtonOpensItsScreen() {
        mapOf(
            "Написать по-китайски" to MessageComposerActivity::class,
            "Мои посылки" to ParcelDraftActivity::class,
            "Инструменты S / полный перевод" to ScreenToolsActivity::class,
            "Настроить сайт и вход" to TrackingSettingsActivity::class,
            "Языковые пакеты" to LanguagePacksActivity::class,
            "Обновления SLOI" to ReleaseUpdatesActivity::class,
        ).forEach { (label, screen) ->
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performClick()
            // nextStartedActivity consumes one start per call, so each assertion sees the start
            // caused by its own click.
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}
