/*
 * Drives the tracking-site settings screen through its Compose semantics under Robolectric, then
 * checks what reached the account store, the cookie jar and the app's files. Each test opens the
 * activity with open(), which returns only once an editable field exists. Clicks are followed by
 * waitForText because the screen does its store work off the main thread. The store is rebuilt on
 * every access, so each assertion reads what was persisted. installAndroidKeyStore runs before
 * every test, ahead of any store access.
 */
package kz.lormerel.sloi

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingSettingsActivityTest {
    /**
     * An empty rule launches nothing itself; each test starts the activity through
     * ActivityScenario, and the rule only finds nodes in whatever is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter rather than a stored value, so every use builds a new TrackingAccountStore over the
     * same context and sees only what is on disk.
     */
    private val store get() = TrackingAccountStore(context)

    @Before
    fun keystore() = installAndroidKeyStore()

    /** Opens the screen and waits until it has read the store (the fields unlock then). */
    private fun open() = ActivityScenario.launch(TrackingSettingsActivity::class.java).also { waitFor(hasSetTextAction()) }

    /**
     * Only editable nodes match, so a button or plain text with the same words is never picked;
     * hasText matches a field's label as well as its content.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The screen reads and writes the store on Dispatchers.IO: waits for what it then shows. */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(5_000) {
        // Each poll first drains the paused main looper, so results posted back from the
        // background work are handled before the tree is searched; without this the wait would run
        // out its 5 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    @Test
    fun savedAccountOpensTheSiteAndIsShownAgainWhenTheScreenReopens() {
        // A session cookie from before the save, which must be gone once a new account is saved.
        CookieManager.getInstance().setCookie("https://tracking-site.kz", "session=old")
        open().use { scenario ->
            field("Логин или email").performTextReplacement(" buyer@mail.kz ")
            field("Пароль").performTextReplacement("s3cret-пароль")
            // performScrollTo first, because the button can sit below the visible part of the
            // form.
            compose.onNodeWithText("Сохранить и войти").performScrollTo().performClick()
            waitForText("Сохранено на этом телефоне")
            // nextStartedActivity is the intent Robolectric recorded when the save opened the
            // browser screen.
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals("kz.lormerel.sloi.TrackingBrowserActivity", started.component?.className)
                assertTrue(started.getBooleanExtra("auto_login", false))
            }
        }
        // A new account clears the previous site session.
        assertNull(CookieManager.getInstance().getCookie("https://tracking-site.kz"))
        // The address field was never typed into, so its default comes back stored with a trailing
        // slash, and the login's surrounding spaces are trimmed.
        assertEquals(TrackingAccount("https://tracking-site.kz/", "buyer@mail.kz", "s3cret-пароль"), store.read().getOrThrow())
        // Neither the login nor the password stands in any stored file.
        val stored = context.dataDir.walk().filter { it.isFile }.map { String(it.readBytes(), Charsets.ISO_8859_1) }.toList()
        // Both the files and the secrets' UTF-8 bytes are read as ISO-8859-1, which maps each byte
        // to one char, so a substring test is a byte search and also covers the Cyrillic part of
        // the password.
        val secrets = listOf("buyer@mail.kz", "s3cret-пароль").map { String(it.toByteArray(), Charsets.ISO_8859_1) }
        // isNotEmpty keeps the check from passing when nothing was written at all.
        assertTrue(stored.isNotEmpty() && stored.none { file -> secrets.any { it in file } })

        // A second launch proves the screen refills its fields from the store.
        open().use {
            field("Адрес сайта (https://)").assert(hasText("https://tracking-site.kz/"))
            // The password is read back only after Показать has been pressed.
            compose.onNodeWithText("Показать").performScrollTo().performClick()
            field("Пароль").assert(hasText("s3cret-пароль"))
        }
    }

    @Test
    fun aNonHttpsAddressIsRefused() {
        open().use {
            // Plain http with a login filled in; the save must stop before anything is stored, as
            // the null read after closing checks.
            field("Адрес сайта (https://)").performTextReplacement("http://tracking-site.kz")
            field("Логин или email").performTextReplacement("buyer")
            // onNodeWithText matches whole text by default, so this finds Сохранить and not
            // Сохранить и войти.
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            compose.onNodeWithText("Разрешены только защищённые сайты https://").assertExists()
        }
        assertNull(store.read().getOrThrow())
    }

    @Test
    fun deleteClearsTheFieldsAndTheStore() {
        // A saved account and a session cookie for its site, both of which the delete must remove.
        store.save(TrackingAccount("https://my-parcels.kz/", "buyer", "pw")).getOrThrow()
        CookieManager.getInstance().setCookie("https://my-parcels.kz", "session=1")
        open().use {
            compose.onNodeWithText("Удалить настройки и выйти на этом устройстве").performScrollTo().performClick()
            // The second Удалить confirms the action the first button started.
            compose.onNodeWithText("Удалить").performClick()
            waitForText("Настройки удалены с телефона.")
            // The address falls back to the default, without the trailing slash the saved value
            // had.
            field("Адрес сайта (https://)").assert(hasText("https://tracking-site.kz"))
            // No node may still show the login, even inside a longer text.
            assertTrue(compose.onAllNodes(hasText("buyer", substring = true)).fetchSemanticsNodes().isEmpty())
        }
        assertNull(store.read().getOrThrow())
        assertNull(CookieManager.getInstance().getCookie("https://my-parcels.kz"))
    }

    @Test
    fun anUndecryptableRecordIsReportedAndKept() {
        store.save(TrackingAccount("https://tracking-site.kz/", "buyer", "pw")).getOrThrow()
        // single: the save must have written exactly one file under filesDir, otherwise this
        // throws.
        val record = context.filesDir.walk().single { it.isFile }
        // Flips the lowest bit of the last byte; the file keeps its length but no longer decrypts.
        val tampered = record.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        record.writeBytes(tampered)

        // read() reports the damage as a failed Result, not as a missing account (null).
        assertTrue(store.read().isFailure)
        open().use {
            compose.onNodeWithText("Сохранённые настройки не удалось расшифровать. Они не удалены.", substring = true).assertExists()
        }
        // Byte-for-byte equality shows neither the store nor the screen rewrote or deleted the
        // damaged record.
        assertArrayEquals(tampered, record.readBytes())
    }
}
