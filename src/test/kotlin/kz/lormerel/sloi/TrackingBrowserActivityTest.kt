/*
 * Tests the tracking site's in-app browser and the rules it applies, under Robolectric. Each test
 * starts from a stored account, and drafts are copied into that account's destination scope.
 * Robolectric's `WebView` never loads anything, so the tests call the `WebViewClient` callbacks
 * themselves and feed script results through the last evaluated callback. The later tests check
 * the pure helpers for the login attempt, the script results and the draft store's status marks
 * without an activity.
 */
package kz.lormerel.sloi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kz.lormerel.sloi.tracking.ParcelFormReadiness
import kz.lormerel.sloi.tracking.ParcelPageState
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingLoginAttempt
import kz.lormerel.sloi.tracking.TrackingParcelAutomation
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.TrackingSiteLayout
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingBrowserActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The scope is derived from the account's site and login, and `draft()` stamps it on every
     * test draft.
     */
    private val account = TrackingSite.account("tracking-site.kz", "buyer@mail.kz", "s3cret")
    private val scope = ParcelDraftRules.destinationScope(account.site, account.login)

    @Before
    fun savedAccount() {
        // Runs before the account is saved, which each test needs. `getOrThrow` fails the test if
        // saving fails.
        installAndroidKeyStore()
        TrackingAccountStore(context).save(account).getOrThrow()
    }

    /**
     * The main looper is idled on every poll so that posted work reaches the Compose tree.
     * Matching is by substring.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Searches depth-first and returns the first `WebView` found under the view.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun webView(scenario: ActivityScenario<TrackingBrowserActivity>): WebView {
        lateinit var view: WebView
        // `onActivity` runs its block before returning, so the `lateinit` is set by the time it is
        // read. `!!` fails the test if the window has no `WebView`.
        scenario.onActivity { view = webView(it.window.decorView)!! }
        return view
    }

    /**
     * Simulates a finished page load by calling start and finish on the activity's own client,
     * then waits for Compose to settle.
     */
    private fun loadPage(view: WebView, url: String) = shadowOf(view).webViewClient.apply {
        onPageStarted(view, url, null)
        onPageFinished(view, url)
    }.also { compose.waitForIdle() }

    /**
     * Describes a main-frame GET that the user triggered, with no redirect and no headers, so only
     * the URL varies between the checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun draft(number: String = "RB123456789CN"): ParcelDraft =
        ParcelDraftRules.create(number, "Наушники").copy(destinationScope = scope)

    @Test
    fun storedAccountIsLoadedInASecuredWindowAndOtherOriginsAreRefused() {
        ActivityScenario.launch<TrackingBrowserActivity>(
            Intent(context, TrackingBrowserActivity::class.java).putExtra(TrackingBrowserActivity.EXTRA_AUTO_LOGIN, true),
        ).use { scenario ->
            waitForText("Загружаем страницу…")
            compose.onNodeWithText("Данные кабинета отсутствуют.").assertDoesNotExist()
            scenario.onActivity { activity ->
                assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
                val view = webView(activity.window.decorView)!!
                assertEquals("https://tracking-site.kz/", shadowOf(view).lastLoadedUrl)
                val client = shadowOf(view).webViewClient
                // A false return lets the `WebView` load the page. The plain login page is
                // allowed, while the login URL with credentials in its query and any other origin
                // are both stopped by the client.
                assertFalse(client.shouldOverrideUrlLoading(view, request("https://tracking-site.kz/login")))
                assertTrue(client.shouldOverrideUrlLoading(view, request("https://tracking-site.kz/login?login=a&password=b")))
                assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/phish")))
            }
            waitForText("Переход за пределы HTTPS-сайта остановлен.")
        }
    }

    @Test
    fun confirmedDraftIsMarkedSentOnlyOnceTheSiteHasTakenItsNumber() {
        val store = ParcelDraftStore(context)
        val draft = draft()
        store.save(draft).getOrThrow()
        // Carries the draft id, the matching confirmation fingerprint and the submit flag, so the
        // browser opens the cabinet page and prompts for CAPTCHA.
        ActivityScenario.launch<TrackingBrowserActivity>(
            Intent(context, TrackingBrowserActivity::class.java)
                .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_ID, draft.id)
                .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_CONFIRMATION, ParcelDraftRules.confirmationFingerprint(draft))
                .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_SUBMIT, true),
        ).use { scenario ->
            waitForText("пройдите CAPTCHA")
            val view = webView(scenario)
            assertEquals("https://tracking-site.kz/user", shadowOf(view).lastLoadedUrl)
            // The cabinet page "loads"; the step then reads it by script.
            loadPage(view, view.url!!)
            // After the page loads, the read script is what runs, not the layout script.
            assertEquals(TrackingParcelAutomation.readScript, shadowOf(view).lastEvaluatedJavascript)
            // The add panel still waits for the user: nothing changes.
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"ready:opened\"")
            compose.waitForIdle()
            // The stored draft must be equal to the original, so this result changed nothing in
            // it.
            assertEquals(draft, store.get(draft.id))
            // The user added it on the site; checking again finds the number taken.
            compose.onNodeWithText("Повторить проверку и добавить").performClick()
            compose.waitForIdle()
            // The retry ran the read script again, and this answer completes it.
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"ready:order_number\"")
            waitForText("Готово: посылку добавлено в список сайта.")
            assertEquals(ParcelDraftStatus.SENT, store.get(draft.id)!!.status)
        }
    }

    @Test
    fun draftIsActedOnOnlyWithItsFingerprintAndAnAcceptedRequestIsNotSentAgain() {
        val store = ParcelDraftStore(context)
        val draft = draft().also { store.save(it).getOrThrow() }
        // The same intent object is launched twice. The fingerprint is added to it between the two
        // launches.
        val intent = Intent(context, TrackingBrowserActivity::class.java)
            .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_ID, draft.id)
            .putExtra(TrackingBrowserActivity.EXTRA_PARCEL_SUBMIT, true)
        // The flag alone, without the draft screen's fingerprint, confirms nothing.
        ActivityScenario.launch<TrackingBrowserActivity>(intent).use { scenario ->
            waitForText("Загружаем страницу…")
            val view = webView(scenario)
            loadPage(view, "https://tracking-site.kz/user")
            // Only the layout script runs, and neither the CAPTCHA prompt nor the retry button
            // appears.
            assertEquals(TrackingSiteLayout.script, shadowOf(view).lastEvaluatedJavascript)
            compose.onNodeWithText("пройдите CAPTCHA", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Повторить проверку и добавить").assertDoesNotExist()
        }
        // The site takes the number but the store can't record it: coming back to the cabinet sends nothing again.
        intent.putExtra(TrackingBrowserActivity.EXTRA_PARCEL_CONFIRMATION, ParcelDraftRules.confirmationFingerprint(draft))
        ActivityScenario.launch<TrackingBrowserActivity>(intent).use { scenario ->
            waitForText("пройдите CAPTCHA")
            val view = webView(scenario)
            loadPage(view, "https://tracking-site.kz/user")
            assertEquals(TrackingParcelAutomation.readScript, shadowOf(view).lastEvaluatedJavascript)
            // Replacing the draft file with "{" leaves it as invalid JSON before the result
            // arrives.
            File(context.filesDir, "parcel_drafts.json").writeText("{")
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"ready:order_number\"")
            waitForText("Не отправляйте его повторно.")
            // Leaving the cabinet and coming back runs only the layout script, so the read step is
            // not offered again.
            loadPage(view, "https://tracking-site.kz/")
            loadPage(view, "https://tracking-site.kz/user")
            assertEquals(TrackingSiteLayout.script, shadowOf(view).lastEvaluatedJavascript)
        }
    }

    @Test
    fun loginIsSubmittedOnlyOnTheLoginPageAndAutomaticallyOnce() {
        val site = account.site
        val login = "https://tracking-site.kz/login"
        // A blank login or an empty password counts as missing credentials.
        assertTrue(TrackingLoginAttempt.hasCredentials("buyer", "pw"))
        assertFalse(TrackingLoginAttempt.hasCredentials(" ", "pw"))
        assertFalse(TrackingLoginAttempt.hasCredentials("buyer", ""))
        val attempt = TrackingLoginAttempt(false)
        // Automatic submission happens only on the site's login page with credentials present.
        // Failed checks do not use up the single automatic try.
        assertFalse(attempt.shouldAutomaticallySubmit(site, "https://tracking-site.kz/user", true))
        assertFalse(attempt.shouldAutomaticallySubmit(site, login, false))
        assertFalse(attempt.automaticAttempted)
        assertTrue(attempt.shouldAutomaticallySubmit(site, login, true))
        assertTrue(attempt.automaticAttempted)
        // The automatic try is spent, but a manual submit on the same page is still allowed.
        assertFalse(attempt.shouldAutomaticallySubmit(site, login, true))
        assertTrue(attempt.shouldManuallySubmit(site, login, true))
        // A page outside the account's site is never submitted, even by hand.
        assertFalse(TrackingLoginAttempt(false).shouldManuallySubmit("https://other.example/", "https://other.example/login", true))
        // An attempt built with true never submits automatically.
        assertFalse(TrackingLoginAttempt(true).shouldAutomaticallySubmit(site, login, true))
    }

    @Test
    fun parcelScriptResultsAreDecodedAndRead() {
        // Decodes a JSON string literal, including escaped quotes. A null, a JSON null and a
        // non-string value all give "".
        assertEquals("ready:order_number", TrackingParcelAutomation.evaluateJavascriptResult("\"ready:order_number\""))
        assertEquals("a\"b", TrackingParcelAutomation.evaluateJavascriptResult("\"a\\\"b\""))
        assertEquals("", TrackingParcelAutomation.evaluateJavascriptResult("null"))
        assertEquals("", TrackingParcelAutomation.evaluateJavascriptResult(null))
        assertEquals("", TrackingParcelAutomation.evaluateJavascriptResult("true"))
        // Both ready variants map to the same page state, and only `parseReadiness` tells them
        // apart. An empty or unknown result counts as changed.
        assertEquals(ParcelPageState.READY, TrackingParcelAutomation.parse("ready:opened"))
        assertEquals(ParcelPageState.READY, TrackingParcelAutomation.parse("ready:order_number"))
        assertEquals(ParcelPageState.WRONG_PAGE, TrackingParcelAutomation.parse("wrong_page"))
        assertEquals(ParcelPageState.CHANGED, TrackingParcelAutomation.parse("changed"))
        assertEquals(ParcelPageState.CHANGED, TrackingParcelAutomation.parse(""))
        assertEquals(ParcelFormReadiness.ORDER_NUMBER, TrackingParcelAutomation.parseReadiness("ready:order_number"))
        assertEquals(ParcelFormReadiness.OPENED, TrackingParcelAutomation.parseReadiness("ready:opened"))
    }

    @Test
    fun parcelStepMarksGoThroughTheDraftRules() {
        val store = ParcelDraftStore(context)
        assertNull(store.get("no-such-id"))
        // A reserved draft is held PENDING_CONFIRMATION while the outcome is unknown, then SENT.
        val reserved = draft().also { store.save(it).getOrThrow() }.let { store.reserveForWebsite(it).getOrThrow() }
        assertTrue(store.markUnknown(reserved))
        // A copy whose `preparationRevision` differs from the stored draft is refused.
        assertFalse(store.markUnknown(reserved.copy(preparationRevision = 0)))
        assertTrue(store.markRegistered(reserved))
        assertEquals(ParcelDraftStatus.SENT, store.get(reserved.id)!!.status)
        // A draft that is already sent cannot be moved back to unknown.
        assertFalse(store.markUnknown(store.get(reserved.id)!!))
        // A stale copy is refused by the rules; its fallback is refused too, so nothing changes.
        val edited = draft("LP00123456789012").also { store.save(it).getOrThrow() }
        // Differs from the stored draft only in its description.
        val stale = edited.copy(description = "Другое")
        assertThrows(IllegalArgumentException::class.java) { store.markRegistered(stale) }
        assertFalse(store.markLocalSaveRequired(stale))
        assertEquals(edited, store.get(edited.id))
        // The fallback reserves the current draft, so no second submission is offered.
        assertTrue(store.markLocalSaveRequired(edited))
        assertEquals(ParcelDraftStatus.PENDING_CONFIRMATION, store.get(edited.id)!!.status)
    }
}
