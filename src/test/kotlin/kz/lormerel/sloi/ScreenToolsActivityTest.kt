/*
 * Drives the screen-tools activity under Robolectric with an empty Compose rule.
 * `translatedScreen` feeds an `OverlayController` the recognized rows and then a translated frame,
 * in the same order the session uses. Each test launches the activity, clicks buttons found by
 * their visible labels and checks the intent that the click started. The screen memory is shared
 * by all the tests, so it is cleared after each one. Without that, the test with nothing recorded
 * would see the rows left by an earlier test.
 */
package kz.lormerel.sloi

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion
import kz.lormerel.sloi.overlay.OverlayController
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenToolsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs after every test, whatever its result. The first two tests record a screen and the
     * third expects none, so the outcome must not depend on test order.
     */
    @After
    fun tearDown() = ScreenDraftMemory.clear()

    /** As the session feeds the overlay after a translated screen: the recognized rows, then the translated frame. */
    private fun translatedScreen() {
        val overlay = OverlayController(app, onTapped = {}, onOverlayHidden = {})
        // Two rows carry tracking numbers, which become the two add buttons. The package given
        // here is the source package that `assertDraft` expects in every draft intent.
        overlay.observeParcelText(
            listOf("物流详情", "运单号：SF1234567890123", "快递单号: YT9876543210987", "已签收"),
            "com.taobao.taobao",
        )
        // Only one row is translated. Its translation is the only text the full-text test expects
        // as the draft description.
        overlay.show(
            RenderFrame(
                1080, 2400,
                listOf(RenderRegion(1, "运单号：SF1234567890123", "Номер накладной: SF1234567890123", Rect(0, 0, 500, 60), Color.WHITE, Color.BLACK, false)),
            ),
        )
    }

    private fun open() = ActivityScenario.launch<ScreenToolsActivity>(Intent(app, ScreenToolsActivity::class.java))

    /**
     * Scrolls first because the button may lie below the visible part of the screen.
     * `performClick` would still find an off-screen node, but the scroll keeps the click on a
     * laid-out node.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Robolectric queues the activities that were started, and each call takes the oldest unread
     * one. A second call in the same test therefore returns the next start, not the same one
     * again.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun assertDraft(intent: Intent, tracking: String, description: String) {
        assertEquals(ParcelDraftActivity::class.java.name, intent.component!!.className)
        assertEquals(tracking, intent.getStringExtra("tracking_number"))
        assertEquals(description, intent.getStringExtra("description"))
        assertEquals("com.taobao.taobao", intent.getStringExtra("source_package"))
    }

    @Test
    fun trackingNumbersOfTheTranslatedScreenOpenADraft() {
        translatedScreen()
        // The first number shows as its own add button. Picking the second number opens a draft
        // with that number and an empty description, and the tools screen finishes itself.
        open().use { scenario ->
            compose.onNodeWithText("Добавить SF1234567890123").assertExists()
            compose.onNodeWithText("Трек не распознан", substring = true).assertDoesNotExist()
            click("Добавить YT9876543210987")
            assertDraft(started(), "YT9876543210987", "")
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // A fresh launch of the activity. The manual entry opens a draft with no number and no
        // description, but the source package is still kept.
        open().use {
            click("Новая посылка вручную")
            assertDraft(started(), "", "")
        }
    }

    @Test
    fun fullTextShowsOriginalAndTranslationAndMakesTheDescription() {
        translatedScreen()
        open().use {
            click("Показать текст экрана")
            compose.onNodeWithText("Полный текст экрана").assertExists()
            compose.onNodeWithText("运单号：SF1234567890123").assertExists()
            compose.onNodeWithText("Номер накладной: SF1234567890123").assertExists()
            // A draft created from the full text gets the translated text as its description and
            // no tracking number.
            click("Создать посылку")
            assertDraft(started(), "", "Номер накладной: SF1234567890123")
        }
    }

    @Test
    fun withNothingRecordedTheScreenSaysSoAndStillWritesAMessage() {
        // With nothing recorded, the full-text dialog offers no create button. Closing the dialog
        // still leaves the message action, which opens the message composer.
        open().use {
            compose.onNodeWithText("Трек не распознан", substring = true).assertExists()
            click("Показать текст экрана")
            compose.onNodeWithText("Свежего перевода нет", substring = true).assertExists()
            compose.onNodeWithText("Создать посылку").assertDoesNotExist()
            click("Закрыть")
            click("Отправить сообщение")
            assertEquals(MessageComposerActivity::class.java.name, started().component!!.className)
        }
    }
}
