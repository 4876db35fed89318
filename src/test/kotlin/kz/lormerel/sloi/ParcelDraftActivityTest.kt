/*
 * Covers the parcel draft screen: prefilling from intent extras, saving and listing drafts,
 * refusing bad track numbers, deleting, and the confirmed hand-off to the tracking browser. Tests
 * launch the activity through ActivityScenario and poll for text rather than only idling, because
 * store work runs off the main thread. After a scenario closes, they read ParcelDraftStore to see
 * what was really written. store is a getter, so each check builds a new instance.
 */
package kz.lormerel.sloi

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParcelDraftActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = ParcelDraftStore(context)

    private fun open(vararg extras: Pair<String, String>): ActivityScenario<ParcelDraftActivity> {
        val intent = Intent(context, ParcelDraftActivity::class.java)
        // Every extra is a string under a key the screen reads, such as tracking_number,
        // description or source_package.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // Returns only after the history heading shows, so each test starts with the screen
        // composed.
        return ActivityScenario.launch<ParcelDraftActivity>(intent).also { waitForText("История на телефоне") }
    }

    /**
     * An editable node whose text includes the label, so fields are found by their label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A card of the history list: the track and the status line. */
    private fun historyEntry(track: String) = compose.onNode(hasText(track) and hasText("Черновик ·", substring = true))

    /** The screen reads and writes the store on Dispatchers.IO: waits for what it then shows. */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        // Idling the main looper on each poll delivers results posted back from background work.
        shadowOf(Looper.getMainLooper()).idle()
        // Passing present = false lets a caller wait for text to disappear instead.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun draftFromScreenTextIsSavedListedAndKeptForTheNextScreen() {
        open(
            "tracking_number" to "yt 1234-5678-90123",
            "description" to "Кроссовки белые, 42 размер ",
            "source_package" to "com.taobao.taobao",
        ).use {
            // Before saving, the field holds the number exactly as passed, with spaces and dashes
            // kept.
            field("Трек-номер").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("yt 1234-5678-90123")))
            compose.onNodeWithText("Сохранённых посылок пока нет.").assertExists()
            click("Сохранить черновик")
            waitForText("Черновик сохранён на телефоне.")
            // Saving normalises «yt 1234-5678-90123» to YT1234567890123: upper case, with the
            // space and dashes removed.
            historyEntry("YT1234567890123").assertExists()
        }
        val saved = store.readAll().getOrThrow().single()
        assertEquals("YT1234567890123", saved.trackingNumber)
        // The trailing space of the description is trimmed on save.
        assertEquals("Кроссовки белые, 42 размер", saved.description)
        assertEquals("com.taobao.taobao", saved.sourcePackage)
        assertEquals(ParcelDraftStatus.DRAFT, saved.status)

        // A second launch with no extras still lists the draft, so it was read back from the
        // store.
        open().use {
            waitForText("Черновик ·")
            historyEntry("YT1234567890123").assertExists()
        }
    }

    @Test
    fun invalidTrackingNumberIsRefusedAndDeleteRemovesTheDraft() {
        open().use {
            // An 11-digit phone number is no tracking number.
            field("Трек-номер").performTextReplacement("8613912345678")
            click("Сохранить черновик")
            waitForText("Проверьте трек-номер")
            // A refused save writes nothing.
            assertTrue(store.readAll().getOrThrow().isEmpty())

            field("Трек-номер").performTextReplacement("RB123456789CN")
            field("Описание товара по-русски").performTextReplacement("Чехол для телефона")
            click("Сохранить черновик")
            waitForText("Черновик сохранён на телефоне.")
            click("Удалить")
            // Delete first asks for confirmation.
            compose.onNodeWithText("Удалить с телефона?").assertExists()
            compose.onNodeWithText("Удалить с телефона").performClick()
            waitForText("Запись удалена только с телефона.")
            compose.onNodeWithText("Сохранённых посылок пока нет.").assertExists()
            // The deleted draft was the open one: the form starts a new draft.
            field("Трек-номер").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        }
        // The store is empty after the scenario closes.
        assertTrue(store.readAll().getOrThrow().isEmpty())
    }

    @Test
    fun addOnTheSiteAsksForConfirmationThenOpensTheBrowserWithTheConfirmedDraft() {
        // Saving the site account below needs the AndroidKeyStore provider, so it is installed
        // first.
        installAndroidKeyStore()
        open("tracking_number" to "RB123456789CN", "description" to "Чехол для телефона").use {
            click("Добавить на сайт")
            // With no saved site account, the add is refused with a hint to configure it.
            waitForText("Сначала сохраните сайт и вход в настройках сайта отслеживания.")

            // getOrThrow fails the test at once if saving the account fails.
            TrackingAccountStore(context).save(TrackingSite.account("https://tracking-site.kz", "buyer@mail.kz", "s3cret")).getOrThrow()
            click("Добавить на сайт")
            waitForText("Проверьте посылку")
            // The login is shown masked: its first two characters, then dots.
            compose.onNodeWithText("Аккаунт: bu•••", substring = true).assertExists()
            // The confirmation dialog alone writes nothing; the draft is stored only after
            // confirming.
            assertTrue(store.readAll().getOrThrow().isEmpty())
            compose.onNodeWithText("Подтвердить и добавить").performClick()
            waitForText("Посылка подтверждена.")
        }
        val saved = store.readAll().getOrThrow().single()
        // The confirmed draft is bound to this site and login through destinationScope.
        assertEquals(ParcelDraftRules.destinationScope("https://tracking-site.kz", "buyer@mail.kz"), saved.destinationScope)
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(TrackingBrowserActivity::class.java.name, started.component!!.className)
        assertEquals(saved.id, started.getStringExtra("parcel_id"))
        // The browser receives the draft id, a fingerprint computed from the saved draft, and the
        // confirmed flag.
        assertEquals(ParcelDraftRules.confirmationFingerprint(saved), started.getStringExtra("parcel_confirmation"))
        assertTrue(started.getBooleanExtra("parcel_submit_confirmed", false))
    }
}
