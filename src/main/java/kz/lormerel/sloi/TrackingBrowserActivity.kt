/*
 * Shows the user's saved tracking-site account in a locked-down WebView, can fill and submit the
 * site's login form with stored credentials, and can drive a parcel draft's registration from the
 * cabinet page. Compose state inside setContent holds the page state (currentUrl, loading,
 * requestId), and the WebViewClient callbacks update it. Each asynchronous script callback or
 * coroutine first compares values it captured earlier against that state, so results from a page
 * that has since changed are dropped. Login runs requestSignIn, which probes the form, then
 * signIn, which fills and submits it, with a watchdog effect that clears signingIn. The parcel
 * flow runs requestParcelAction, then the page's readiness script, then a store update. The window
 * starts with FLAG_SECURE, and the two attempt flags are kept across activity recreation through
 * the saved-instance bundle.
 */
package kz.lormerel.sloi

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kz.lormerel.sloi.capture.CaptureDiagnosticBudget
import kz.lormerel.sloi.tracking.ParcelFormReadiness
import kz.lormerel.sloi.tracking.ParcelPageState
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingLoginAttempt
import kz.lormerel.sloi.tracking.TrackingParcelAutomation
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.TrackingSiteLayout
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore
import kz.lormerel.sloi.tracking.parcels.TrackingParcelDraftKind
import kz.lormerel.sloi.tracking.parcels.kind
import kz.lormerel.sloi.ui.SloiTheme
import org.json.JSONObject

/**
 * Everything built inside setContent is plain remembered state, which recreation rebuilds from
 * scratch. The only things carried across recreation are the two attempt flags, which live on the
 * activity and in the bundle.
 */
class TrackingBrowserActivity : ComponentActivity() {
    /**
     * Bound to the main looper, so endInspection runs on the UI thread, where the window flags are
     * changed.
     */
    private val inspectionHandler = Handler(Looper.getMainLooper())
    /**
     * Compose state, so the toolbar label and the 60-second warning text recompose when inspection
     * is turned on or off.
     */
    private var inspectionEnabled by mutableStateOf(false)
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending
     * end-of-inspection post that postDelayed scheduled.
     */
    private val endInspection = Runnable { protectScreen() }
    /**
     * Assigned in onCreate from the restored bundle before any UI exists. onSaveInstanceState
     * reads it back, which is why it must be set before setContent.
     */
    private lateinit var loginAttempt: TrackingLoginAttempt
    /**
     * Set to true as soon as a parcel action passes its guards. The auto-run effect checks it, so
     * one activity (and its recreations, through the bundle) starts the automatic parcel action at
     * most once.
     */
    private var parcelAttempted = false

    /**
     * Removing the pending callback first means a later inspection window gets a full 60 s rather
     * than ending at an older deadline. Calling this repeatedly is harmless: the flag is simply
     * added again and the state stays false.
     */
    private fun protectScreen() {
        inspectionHandler.removeCallbacks(endInspection)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        inspectionEnabled = false
    }

    /**
     * Re-secures the window whenever the activity leaves the foreground, so an open inspection
     * window does not carry over into the background.
     */
    override fun onPause() {
        protectScreen()
        super.onPause()
    }

    /**
     * Drops the pending Runnable, so endInspection cannot touch the window of a destroyed
     * activity.
     */
    override fun onDestroy() {
        inspectionHandler.removeCallbacks(endInspection)
        super.onDestroy()
    }

    /**
     * Only these two booleans are persisted. A restored activity therefore will not repeat an
     * automatic login or an automatic parcel submission that already started.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(ATTEMPT_KEY, loginAttempt.automaticAttempted)
        outState.putBoolean(PARCEL_ATTEMPT_KEY, parcelAttempted)
        super.onSaveInstanceState(outState)
    }

    /**
     * Reads the intent extras and the restored flags once, then builds the whole UI and WebView
     * inside setContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The edge-to-edge window draws under a status bar whose icons are set to the
        // light-on-dark style.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        // The window is secured before any content is drawn. Screenshots become possible only
        // through the inspection toggle further down.
        protectScreen()
        // With no bundle (first launch) the safe-call gives null, and null == true is false, so
        // the attempt starts as not yet made.
        loginAttempt = TrackingLoginAttempt(
            savedInstanceState?.getBoolean(ATTEMPT_KEY) == true
        )
        val autoLogin = intent.getBooleanExtra(EXTRA_AUTO_LOGIN, false)
        val submitConfirmed = intent.getBooleanExtra(EXTRA_PARCEL_SUBMIT, false)
        // Same null-to-false pattern as the login flag. This flag is mutated later by
        // requestParcelAction.
        parcelAttempted = savedInstanceState?.getBoolean(PARCEL_ATTEMPT_KEY) == true
        // An id longer than 64 characters is discarded as null. The parcel banner, the button and
        // the auto-run then behave as if no parcel was requested.
        val parcelId = intent.getStringExtra(EXTRA_PARCEL_ID)?.takeIf { it.length <= 64 }
        // Only exactly 64 lowercase hex characters are kept. Uppercase hex, or any other length or
        // character, becomes null.
        val parcelConfirmation = intent.getStringExtra(EXTRA_PARCEL_CONFIRMATION)
            ?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
        // A DRAFT counts as confirmed only with the fingerprint that the draft screen sent for it.
        fun confirmed(draft: ParcelDraft?) = submitConfirmed && draft != null &&
            parcelConfirmation == runCatching { ParcelDraftRules.confirmationFingerprint(draft) }.getOrNull()
        // All state below lives in this composition. Async callbacks close over these delegated
        // vars, so they always read the latest value rather than a snapshot.
        setContent {
            SloiTheme {
                var account by remember { mutableStateOf<TrackingAccount?>(null) }
                var currentUrl by remember { mutableStateOf("") }
                var message by remember { mutableStateOf("") }
                var loading by remember { mutableStateOf(true) }
                var webView by remember { mutableStateOf<WebView?>(null) }
                // Bumped by onPageStarted on every navigation. Login and parcel work capture it at
                // the start and compare it at the end to detect that the page changed in between.
                var requestId by remember { mutableStateOf(0L) }
                var submitting by remember { mutableStateOf(false) }
                // True only while the form-probe script of requestSignIn is in flight. It blocks a
                // second probe and disables the sign-in button.
                var requesting by remember { mutableStateOf(false) }
                // True from the moment signIn injects credentials until a new page starts, the
                // script reports a non-submitted result, or the watchdog effect expires.
                var signingIn by remember { mutableStateOf(false) }
                // Remembered, so each recomposition reuses one store instance instead of building
                // a new one from the context.
                val parcelStore = remember { ParcelDraftStore(applicationContext) }
                val coroutineScope = rememberCoroutineScope()
                var parcelDraft by remember { mutableStateOf<ParcelDraft?>(null) }
                var parcelMessage by remember { mutableStateOf("") }
                // True while a parcel coroutine runs. It disables Refresh and the action button
                // and makes the WebView swallow touches.
                var parcelAction by remember { mutableStateOf(false) }
                // A positive bottom IME inset means the keyboard is showing. Banners and extra
                // buttons are hidden then, leaving room for the page's own inputs.
                val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

                // Re-checks the page inside the page itself before typing anything. It rejects the
                // wrong origin or path, missing or mismatched login/password fields, a non-POST
                // form, or a form whose action points elsewhere. Credentials are embedded through
                // JSONObject.quote, so quotes or backslashes in a password stay inside a
                // JavaScript string literal. Input and change events let page scripts see the new
                // values. requestSubmit is preferred because it runs validation and submit
                // handlers. Clicking a submit button is the fallback for older engines.
                fun signIn(view: WebView, clientAccount: TrackingAccount) {
                    // signingIn both guards re-entry and starts the watchdog effect below, which
                    // is keyed on it.
                    if (signingIn) return
                    signingIn = true
                    val id = requestId
                    val trackedUrl = currentUrl
                    // Re-secures the window before credentials are written into the page, even if
                    // an inspection window was open.
                    protectScreen()
                    message = "Входим с сохранёнными данными…"
                    view.evaluateJavascript(
                        """
            (() => {
              if (location.origin !== 'https://tracking-site.kz' || location.pathname !== '/login') return 'wrong_page';
              const login = document.querySelector('input#login[name="login"][type="tel"]');
              const password = document.querySelector('input#password[name="password"][type="password"]');
              const form = login && login.form;
              if (!form || !password || password.form !== form || form.method.toLowerCase() !== 'post') return 'changed';
              const action = new URL(form.action, location.href);
              if (action.origin !== location.origin || action.pathname !== '/login') return 'changed';
              login.value = ${JSONObject.quote(clientAccount.login)};
              password.value = ${JSONObject.quote(clientAccount.password)};
              for (const field of [login, password]) {
                field.dispatchEvent(new Event('input', {bubbles: true}));
                field.dispatchEvent(new Event('change', {bubbles: true}));
              }
              if (!form.reportValidity()) return 'invalid';
              if (typeof form.requestSubmit === 'function') form.requestSubmit();
              else {
                const submit = form.querySelector('button[type="submit"],input[type="submit"]');
                if (!submit) return 'changed';
                submit.click();
              }
              return 'submitted';
            })()
          """.trimIndent()
                    ) { result ->
                        val current = id == requestId &&
                            view === webView &&
                            currentUrl == trackedUrl &&
                            view.url == trackedUrl &&
                            !submitting
                        // evaluateJavascript hands back the script's value JSON-encoded, so the
                        // string submitted arrives wrapped in quotes, hence the comparison with
                        // JSONObject.quote. On success signingIn stays true until the resulting
                        // navigation resets it or the watchdog fires. When the page has already
                        // changed, nothing is touched, because onPageStarted has reset signingIn
                        // itself.
                        if (current && result != JSONObject.quote("submitted")) {
                            signingIn = false
                            // A null or any unexpected result (for example a script error reported
                            // as null) falls to the generic manual-login text.
                            message = when (result) {
                                JSONObject.quote("changed") ->
                                    "Форма входа изменилась. Войдите на сайте вручную."
                                JSONObject.quote("invalid") ->
                                    "Проверьте данные и обязательные поля формы на сайте."
                                JSONObject.quote("wrong_page") ->
                                    "Откройте страницу входа на выбранном сайте."
                                else ->
                                    "Не удалось отправить форму. Попробуйте войти на сайте вручную."
                            }
                        }
                    }
                }

                // Runs a read-only probe first and fills credentials only if the probe confirms
                // the expected login form. The guard rejects calls while a page loads, while
                // another probe or sign-in runs, when the WebView's URL differs from the tracked
                // one, when the site does not allow filling or the credentials are empty, and, for
                // the automatic path only, once an automatic attempt was recorded. manual = true
                // skips that last check.
                fun requestSignIn(view: WebView, clientAccount: TrackingAccount, manual: Boolean) {
                    if (
                        loading ||
                        submitting ||
                        requesting ||
                        signingIn ||
                        view.url != currentUrl ||
                        !TrackingSite.canFillLogin(clientAccount.site, currentUrl) ||
                        !TrackingLoginAttempt.hasCredentials(clientAccount.login, clientAccount.password) ||
                        (!manual && loginAttempt.automaticAttempted)
                    ) return
                    val id = requestId
                    val trackedUrl = currentUrl
                    // Set only after every guard passed, so an early return never leaves the
                    // button disabled.
                    requesting = true
                    view.evaluateJavascript(
                        """
            (() => {
              if (location.origin !== 'https://tracking-site.kz' || location.pathname !== '/login') return false;
              const login = document.querySelector('input#login[name="login"][type="tel"]');
              const password = document.querySelector('input#password[name="password"][type="password"]');
              const form = login && login.form;
              if (!form || !password || password.form !== form || form.method.toLowerCase() !== 'post') return false;
              const action = new URL(form.action, location.href);
              return action.origin === location.origin && action.pathname === '/login';
            })()
          """.trimIndent()
                    ) { result ->
                        if (id != requestId || view !== webView) return@evaluateJavascript
                        // Results from an older page load or a replaced WebView were dropped just
                        // above. For those, onPageStarted has already cleared requesting.
                        requesting = false
                        // loading is checked here too, because the page may have started reloading
                        // while the probe ran.
                        val current = currentUrl == trackedUrl &&
                            view.url == trackedUrl &&
                            !submitting &&
                            !loading
                        // The probe returns a JavaScript boolean, which evaluateJavascript reports
                        // as the text true or false without quotes.
                        if (current && result == "true" && !signingIn) {
                            // The manual and automatic paths go through separate
                            // TrackingLoginAttempt gates. hasCredentials is evaluated again here
                            // rather than reused from the guard above.
                            val shouldSubmit = if (manual) {
                                loginAttempt.shouldManuallySubmit(
                                    clientAccount.site,
                                    trackedUrl,
                                    TrackingLoginAttempt.hasCredentials(
                                        clientAccount.login, clientAccount.password
                                    )
                                )
                            } else {
                                loginAttempt.shouldAutomaticallySubmit(
                                    clientAccount.site,
                                    trackedUrl,
                                    TrackingLoginAttempt.hasCredentials(
                                        clientAccount.login, clientAccount.password
                                    )
                                )
                            }
                            // signIn repeats the page checks in its own script, because the page
                            // can change between the probe and the fill.
                            if (shouldSubmit) signIn(view, clientAccount)
                        } else if (current && result != "true") {
                            // Shown for false, null or any other result, and only while the
                            // tracked page is still the current one.
                            message = "Форма входа ещё не готова или изменилась. Обновите страницу либо войдите на сайте вручную."
                        }
                    }
                }

                // Выполняет скрипт на странице и ждёт ответа не дольше сторожевого таймаута.
                suspend fun evaluateParcel(view: WebView, script: String): String =
                    withTimeout(PARCEL_WATCHDOG_MS) {
                        // The continuation resumes with the parsed script result. If the timeout
                        // fires first, withTimeout cancels it and throws
                        // TimeoutCancellationException, which requestParcelAction catches. A
                        // resume that arrives after cancellation is ignored by the cancellable
                        // continuation.
                        suspendCancellableCoroutine { continuation ->
                            view.evaluateJavascript(script) { result ->
                                continuation.resume(
                                    TrackingParcelAutomation.evaluateJavascriptResult(result)
                                )
                            }
                        }
                    }

                // Proceeds only with a live WebView, a loaded account and a draft, and only on the
                // default site's exact /user path after loading finished. It refuses while another
                // action runs, once the draft is SENT, and for a DRAFT that is not confirmed.
                // Example: a PENDING_CONFIRMATION draft on /user proceeds even with confirmed =
                // false, because the last check applies only to DRAFT.
                fun requestParcelAction(confirmed: Boolean) {
                    val view = webView ?: return
                    val clientAccount = account ?: return
                    val draft = parcelDraft ?: return
                    if (
                        parcelAction ||
                        loading ||
                        submitting ||
                        draft.status == ParcelDraftStatus.SENT ||
                        TrackingSite.origin(currentUrl) != TrackingSite.DEFAULT_URL ||
                        Uri.parse(currentUrl).path != "/user" ||
                        (draft.status == ParcelDraftStatus.DRAFT && !confirmed)
                    ) return

                    // The outcome is logged only if it is in the fixed set. Any other value turns
                    // into null and is logged as an empty outcome. Example: saved prints
                    // outcome=saved, while an unlisted word prints outcome= followed by nothing.
                    fun reportStage(capture: Boolean, stage: String, outcome: String) {
                        if (!capture) return
                        val safeOutcome = outcome.takeIf { it in setOf(
                            "absent", "exists_same", "duplicate_conflict", "changed", "opened",
                            "ready", "filled", "submitted", "confirmed", "waiting", "site_error",
                            "wrong_page", "occupied", "too_long", "already_attempted", "unconfirmed",
                            "unknown", "saved", "save_failed", "timeout", "error"
                        ) }
                        // Only the stage name and the filtered outcome go to logcat, never draft
                        // fields, URLs or credentials.
                        Log.i(
                            "SloiParcelSite",
                            "stage=$stage outcome=${safeOutcome.orEmpty()}"
                        )
                    }

                    // Та же загрузка страницы, на которой началось действие, всё ещё на экране.
                    fun currentPage(pageView: WebView, pageUrl: String, pageId: Long): Boolean =
                        pageView === webView &&
                            !submitting &&
                            !loading &&
                            currentUrl == pageUrl &&
                            pageView.url == pageUrl &&
                            requestId == pageId

                    // Acquired once per action, and every reportStage call in this run depends on
                    // this one result.
                    val logBudget = parcelLogBudget.tryAcquire()
                    // The URL and request id captured here are what currentPage and the catch
                    // blocks compare against later.
                    val trackedUrl = currentUrl
                    val id = requestId
                    // Both flags are set before the coroutine starts. parcelAttempted stops the
                    // auto-run effect, which re-fires on state changes, from launching a second
                    // run.
                    parcelAction = true
                    parcelAttempted = true
                    protectScreen()
                    // Runs in the composition's scope, so leaving the composition cancels it. Even
                    // then, finally clears parcelAction.
                    coroutineScope.launch {
                        try {
                            // The logged value only says whether a tracking number exists, never
                            // the number itself.
                            val visibleCode = if (draft.trackingNumber.isNotEmpty()) {
                                "код"
                            } else {
                                "без кода"
                            }
                            if (logBudget) reportStage(true, "parcel-check", visibleCode)
                            // The read script only inspects the page. Nothing is submitted unless
                            // the result below is READY.
                            val ready = evaluateParcel(view, TrackingParcelAutomation.readScript)
                            // Stops if the page changed, the user went elsewhere, or the draft's
                            // id or status moved on while the script ran. Returning from inside
                            // try still runs finally.
                            if (
                                !currentPage(view, trackedUrl, id) ||
                                parcelDraft?.id != draft.id ||
                                parcelDraft?.status != draft.status ||
                                TrackingParcelAutomation.parse(ready) != ParcelPageState.READY
                            ) return@launch

                            // The same script result is parsed twice: once for the page state,
                            // once for which form state the page shows.
                            val readiness = TrackingParcelAutomation.parseReadiness(ready)
                            if (logBudget) {
                                reportStage(true, "parcel-readiness", readiness.name.lowercase())
                            }
                            // Only ORDER_NUMBER leads to a store update. Every other readiness
                            // value ends the run with no message change.
                            when (readiness) {
                                ParcelFormReadiness.ORDER_NUMBER -> when (draft.status) {
                                    ParcelDraftStatus.DRAFT -> {
                                        // Both kinds end as SENT. Only the message shown to the
                                        // user differs.
                                        val change = when (draft.kind) {
                                            TrackingParcelDraftKind.REGISTER_ONLY ->
                                                Pair(
                                                    ParcelDraftStatus.SENT,
                                                    "Готово: посылку добавлено в список сайта."
                                                )
                                            TrackingParcelDraftKind.REGISTER_AND_SAVE ->
                                                Pair(
                                                    ParcelDraftStatus.SENT,
                                                    "Посылку добавлено на сайте. Сохрани её в приложении."
                                                )
                                        }
                                        if (logBudget) {
                                            reportStage(true, "parcel-register-request", visibleCode)
                                        }
                                        // If markRegistered throws a RuntimeException, the draft
                                        // is instead marked as needing a local save, and that
                                        // call's boolean is used. If the fallback also throws, the
                                        // outer RuntimeException handler receives the error.
                                        val registered = try {
                                            parcelStore.markRegistered(draft)
                                        } catch (_: RuntimeException) {
                                            parcelStore.markLocalSaveRequired(draft)
                                        }
                                        // false means the store could not record the registration,
                                        // although the site step was already done.
                                        if (!registered) {
                                            if (logBudget) {
                                                reportStage(true, "parcel-register-request", "save_failed")
                                            }
                                            // Stays set: the auto-run effect must not send
                                            // the accepted request again.
                                            parcelAttempted = true
                                            parcelMessage =
                                                "Сайт уже принял запрос, но приложению не удалось сохранить отметку. Не отправляйте его повторно."
                                        } else {
                                            if (logBudget) {
                                                reportStage(true, "parcel-register-request", "saved")
                                            }
                                            // Updating the local copy to SENT changes the auto-run
                                            // effect's keys. The effect re-runs but stops at
                                            // parcelAttempted, and the guard here rejects SENT
                                            // anyway.
                                            parcelDraft = parcelDraft?.copy(status = change.first)
                                            parcelMessage = change.second
                                        }
                                    }
                                    // This guarded branch must stay above the plain
                                    // PENDING_CONFIRMATION branch. when picks the first match, so
                                    // the reverse order would make it unreachable.
                                    ParcelDraftStatus.PENDING_CONFIRMATION
                                    if draft.kind == TrackingParcelDraftKind.REGISTER_ONLY -> {
                                        if (logBudget) reportStage(true, "parcel-confirm", "waiting")
                                        // The store result decides the message. The draft stays
                                        // PENDING_CONFIRMATION, which blocks another submission.
                                        if (parcelStore.markUnknown(draft)) {
                                            parcelMessage =
                                                "Не удалось подтвердить итог отправки. Отдельная повторная отправка заблокирована, проверьте записи сайта вручную."
                                        } else {
                                            parcelMessage =
                                                "Невозможно защитить итог отправки от повторной попытки. Проверьте сайт вручную."
                                        }
                                    }
                                    // Catches PENDING_CONFIRMATION for every kind other than
                                    // REGISTER_ONLY.
                                    ParcelDraftStatus.PENDING_CONFIRMATION ->
                                        parcelMessage =
                                            "Итог отправки требует вашей проверки. Отдельная повторная отправка заблокирована."
                                    // Listed so the when stays exhaustive. A SENT draft was
                                    // already rejected by the guard before the coroutine started.
                                    ParcelDraftStatus.SENT -> Unit
                                }
                                else -> Unit
                            }
                        } catch (_: TimeoutCancellationException) {
                            // TimeoutCancellationException is itself a RuntimeException, so this
                            // clause must stay before the general one or timeouts would fall into
                            // it. A message appears only if the same page and draft are still
                            // shown and the draft is pending. A timed-out DRAFT leaves the message
                            // unchanged.
                            if (
                                id == requestId && view === webView && parcelDraft?.id == draft.id &&
                                currentUrl == trackedUrl && view.url == trackedUrl &&
                                parcelDraft?.status == ParcelDraftStatus.PENDING_CONFIRMATION
                            ) {
                                if (logBudget) reportStage(true, "parcel-check", "readiness_timeout")
                                parcelMessage =
                                    "Страница сайта ответила не вовремя. Повторная отправка заблокирована до проверки сайта."
                            }
                        } catch (error: RuntimeException) {
                            // A message that starts with the same word as the store's own
                            // cannot-protect text is shown unchanged. Any other message, including
                            // null, gets the generic pending-check text.
                            if (
                                id == requestId && view === webView && parcelDraft?.id == draft.id &&
                                currentUrl == trackedUrl && view.url == trackedUrl &&
                                parcelDraft?.status == ParcelDraftStatus.PENDING_CONFIRMATION
                            ) {
                                if (logBudget) reportStage(true, "parcel-check", "error")
                                parcelMessage =
                                    if (error.message?.startsWith("Невозможно") == true) {
                                        error.message!!
                                    } else {
                                        "Итог отправки требует вашей проверки. Отдельная повторная отправка заблокирована."
                                    }
                            }
                        } finally {
                            // The done stage is logged only if the page and draft are still the
                            // ones the action began on.
                            if (
                                id == requestId && view === webView && parcelDraft?.id == draft.id &&
                                currentUrl == trackedUrl && view.url == trackedUrl
                            ) {
                                if (logBudget) {
                                    reportStage(true, "parcel-check", "done")
                                }
                            }
                            // Cleared on every exit path (normal end, early return, exception or
                            // cancellation), which re-enables Refresh, the action button and touch
                            // input.
                            parcelAction = false
                        }
                    }
                }

                // Back steps through the WebView's history first and closes the activity only when
                // there is none.
                BackHandler {
                    if (webView?.canGoBack() == true) webView?.goBack() else finish()
                }
                // Clearing webView on dispose makes every later view === webView check fail, so
                // late script callbacks and page events from the old WebView change nothing.
                DisposableEffect(Unit) {
                    onDispose {
                        webView = null
                    }
                }
                // Runs once per composition. The account is read on the IO dispatcher, and
                // getOrNull turns a failed read into null, so no WebView is created. Until loading
                // turns false here, all action guards stay closed.
                LaunchedEffect(Unit) {
                    account = withContext(Dispatchers.IO) { TrackingAccountStore(applicationContext).read() }.getOrNull()
                    if (parcelId != null) {
                        // Every draft, pending ones too, is read from the store by id.
                        val draft = parcelStore.get(parcelId)
                        // A DRAFT is shown with the CAPTCHA notice only when the intent confirmed
                        // it. Any other draft found in the store is loaded without a message.
                        if (confirmed(draft) && draft?.status == ParcelDraftStatus.DRAFT) {
                            parcelDraft = draft
                            parcelMessage = "Подтверждение открыло приложение. Перед повторной проверкой пройдите CAPTCHA: браузер не вводит её автоматически."
                        } else if (draft != null) {
                            parcelDraft = draft
                        } else {
                            // Without a stored draft, the text depends on whether the account
                            // could be read.
                            parcelMessage = if (account == null) {
                                "Данных кабинета нет в защищённом хранилище."
                            } else {
                                "Черновик не найден. Создайте новый из приложения."
                            }
                        }
                    }
                    message = if (account == null) "Данные кабинета отсутствуют." else "Загружаем страницу…"
                    loading = false
                }
                // Keyed on both values, so a new page start (which bumps requestId and clears
                // signingIn) cancels the pending delay. Example: after a submit with no navigation
                // for POST_SUBMIT_TIMEOUT_MS, signingIn is still true and the no-response message
                // appears.
                LaunchedEffect(signingIn, requestId) {
                    if (!signingIn) return@LaunchedEffect
                    delay(TrackingLoginAttempt.POST_SUBMIT_TIMEOUT_MS)
                    if (signingIn) {
                        signingIn = false
                        message = "Ответ сайта не получен. Проверьте данные и войдите вручную."
                    }
                }
                // Re-runs whenever the draft, URL or loading state changes. requestParcelAction
                // sets parcelAttempted only after passing its guards, so early rejected tries
                // (page still loading, wrong path) leave room for a later one. Example: the first
                // run with loading = true returns early. After onPageFinished on /user, the keys
                // change and the action starts.
                LaunchedEffect(parcelDraft?.id, parcelDraft?.status, currentUrl, loading) {
                    if (parcelId != null && submitConfirmed && !parcelAttempted) {
                        requestParcelAction(confirmed(parcelDraft))
                    }
                }

                Surface(Modifier.fillMaxSize()) {
                    val clientAccount = account
                    val draft = parcelDraft
                    // Only the top and side insets are applied here. The bottom inset and the
                    // keyboard are handled on the WebView's Box.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(
                                WindowInsets.safeDrawing.only(
                                    WindowInsetsSides.Top + WindowInsetsSides.Horizontal
                                )
                            )
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(onClick = { finish() }) { Text("Закрыть") }
                            // Reloading is blocked during a parcel action, so the page cannot be
                            // swapped under a running script.
                            TextButton(
                                onClick = { webView?.reload() },
                                enabled = !parcelAction
                            ) { Text("Обновить") }
                            val ownCabinetPath = Uri.parse(currentUrl).path
                            // Matches /user and its sub-paths by segment. Example: /user/orders
                            // qualifies, while /username does not, because of the trailing slash
                            // in the prefix.
                            val ownCabinet = !loading &&
                                TrackingSite.origin(currentUrl) == TrackingSite.DEFAULT_URL &&
                                ownCabinetPath != null &&
                                (ownCabinetPath == "/user" || ownCabinetPath.startsWith("/user/"))
                            // Hidden while the keyboard shows. onPause and the 60-second timer
                            // both end inspection through protectScreen.
                            if (ownCabinet && !imeVisible) {
                                TextButton(
                                    onClick = {
                                        if (inspectionEnabled) protectScreen() else {
                                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                            inspectionEnabled = true
                                            // The same Runnable that protectScreen removes, so an
                                            // early re-secure also cancels this post.
                                            inspectionHandler.postDelayed(endInspection, 60_000)
                                        }
                                    }
                                ) {
                                    Text(if (inspectionEnabled) "Защитить" else "Просмотр 60 с")
                                }
                            }
                        }
                        // Parcel feedback appears only for activities opened with a parcel id.
                        if (parcelId != null && !imeVisible && parcelMessage.isNotEmpty()) {
                            Text(
                                parcelMessage,
                                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The action button is offered for a draft awaiting confirmation, or for a
                        // DRAFT opened with its confirmation fingerprint.
                        val pendingAction = parcelId != null && (
                            draft?.status == ParcelDraftStatus.PENDING_CONFIRMATION ||
                                (draft?.status == ParcelDraftStatus.DRAFT && confirmed(draft))
                            )
                        if (pendingAction) {
                            // Shown only on the exact /user path, the same check that
                            // requestParcelAction applies. Sub-paths do not get the button.
                            if (
                                !imeVisible &&
                                !loading &&
                                TrackingSite.origin(currentUrl) == TrackingSite.DEFAULT_URL &&
                                Uri.parse(currentUrl).path == "/user"
                            ) {
                                // The click passes confirmed for the current draft.
                                // requestParcelAction still applies all of its own guards.
                                OutlinedButton(
                                    onClick = {
                                        requestParcelAction(confirmed(parcelDraft))
                                    },
                                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                                    enabled = !parcelAction
                                ) {
                                    Text(
                                        when {
                                            // While a run is active the label reflects that first,
                                            // whatever the draft's status.
                                            parcelAction -> "Проверяем и добавляем…"
                                            draft?.status == ParcelDraftStatus.PENDING_CONFIRMATION ->
                                                "Проверить результат"
                                            else -> "Повторить проверку и добавить"
                                        }
                                    )
                                }
                            }
                        }
                        // Offered only after loading, with non-empty credentials, on a page where
                        // the site allows filling the login form.
                        if (
                            clientAccount != null &&
                            !loading &&
                            TrackingLoginAttempt.hasCredentials(
                                clientAccount.login,
                                clientAccount.password
                            ) &&
                            TrackingSite.canFillLogin(clientAccount.site, currentUrl)
                        ) {
                            // The click goes through requestSignIn with manual = true, which skips
                            // the automatic-attempt check but keeps every other guard.
                            Button(
                                onClick = {
                                    webView?.let { view ->
                                        requestSignIn(view, clientAccount, true)
                                    }
                                },
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                                enabled = !requesting && !signingIn
                            ) {
                                Text(
                                    if (signingIn) "Выполняется вход…"
                                    else "Войти с сохранёнными данными"
                                )
                            }
                        }
                        // Shown for as long as FLAG_SECURE is lifted, unless the keyboard is up.
                        if (!imeVisible && inspectionEnabled) {
                            Text(
                                "Снимки кабинета разрешены на 60 секунд. Не открывайте личные данные.",
                                Modifier.padding(horizontal = 12.dp),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        if (!imeVisible && message.isNotEmpty()) {
                            Text(
                                message,
                                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        // Takes the remaining height and pads for the navigation bar and the
                        // keyboard, so the page is resized above the keyboard instead of covered.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .windowInsetsPadding(
                                    WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
                                )
                                .imePadding()
                        ) {
                            // No WebView exists until the account has been read. A failed read
                            // leaves only the toolbar and messages.
                            if (clientAccount != null) {
                                // The factory runs once per AndroidView and publishes the new view
                                // through webView, which every callback compares against.
                                AndroidView(
                                    factory = { context ->
                                        WebView(context).also { view ->
                                            webView = view
                                            // Returning true consumes the touch. While
                                            // parcelAction is true the user cannot interact with
                                            // the page, and at other times touches pass through.
                                            view.setOnTouchListener { _, _ ->
                                                parcelAction
                                            }
                                            // JavaScript is required for the login, layout and
                                            // parcel scripts. The settings below shut off local
                                            // file and content access, mixed content, popups and
                                            // extra windows.
                                            view.settings.javaScriptEnabled = true
                                            view.settings.domStorageEnabled = true
                                            view.settings.allowFileAccess = false
                                            view.settings.allowContentAccess = false
                                            view.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                            view.settings.javaScriptCanOpenWindowsAutomatically = false
                                            view.settings.setSupportMultipleWindows(false)
                                            // Third-party cookies are refused for this WebView, so
                                            // only the site's own cookies are kept.
                                            CookieManager.getInstance()
                                                .setAcceptThirdPartyCookies(view, false)
                                            view.webViewClient = object : WebViewClient() {
                                                override fun onPageStarted(
                                                    view: WebView,
                                                    url: String,
                                                    favicon: android.graphics.Bitmap?
                                                ) {
                                                    // Callbacks from a view that is no longer current
                                                    // are ignored.
                                                    if (view !== webView) return
                                                    // Bumping the id invalidates every in-flight script
                                                    // callback and parcel check that captured the old
                                                    // value. The flags are reset because any sign-in or
                                                    // probe belonged to the old page.
                                                    requestId += 1
                                                    submitting = false
                                                    requesting = false
                                                    signingIn = false
                                                    currentUrl = url
                                                    loading = true
                                                }

                                                override fun shouldOverrideUrlLoading(
                                                    view: WebView,
                                                    request: WebResourceRequest
                                                ): Boolean {
                                                    // Only https links on the same origin as the
                                                    // account's site are allowed. Returning true cancels
                                                    // the navigation and returning false lets the
                                                    // WebView load it. The initial loadUrl does not pass
                                                    // through this method.
                                                    val allowed = request.url.scheme == "https" &&
                                                        TrackingSite.isSameOrigin(
                                                            clientAccount.site,
                                                            request.url.toString()
                                                        )
                                                    if (!allowed) {
                                                        message = "Переход за пределы HTTPS-сайта остановлен."
                                                        return true
                                                    }
                                                    // A same-origin https URL can still be stopped here
                                                    // when TrackingSite does not accept it as a page
                                                    // URL.
                                                    if (!TrackingSite.isTrustedPageUrl(request.url.toString())) {
                                                        message = "Адрес страницы содержит данные для входа и был остановлен."
                                                        return true
                                                    }
                                                    return false
                                                }

                                                override fun onPageCommitVisible(
                                                    view: WebView,
                                                    url: String
                                                ) {
                                                    // Fires once the new page is first drawn, so loading
                                                    // clears and the buttons appear before
                                                    // onPageFinished.
                                                    if (view !== webView) return
                                                    loading = false
                                                    currentUrl = url
                                                }

                                                override fun onPageFinished(view: WebView, url: String) {
                                                    if (view !== webView) return
                                                    loading = false
                                                    currentUrl = url
                                                    // Fits the cabinet's add-parcel panel; the script
                                                    // leaves every page but /user alone.
                                                    view.evaluateJavascript(TrackingSiteLayout.script, null)
                                                    // Fires on every finished page, but requestSignIn's
                                                    // own guard skips the automatic path once
                                                    // loginAttempt.automaticAttempted is true.
                                                    if (autoLogin) {
                                                        requestSignIn(
                                                            view,
                                                            clientAccount,
                                                            manual = false
                                                        )
                                                    }
                                                }
                                            }
                                            // With a parcel id and an account on the default
                                            // origin, the cabinet page opens directly. Otherwise
                                            // the account's own site URL is loaded.
                                            view.loadUrl(
                                                if (
                                                    parcelId != null &&
                                                    TrackingSite.origin(clientAccount.site) == TrackingSite.DEFAULT_URL
                                                ) {
                                                    "https://tracking-site.kz/user"
                                                } else {
                                                    clientAccount.site
                                                }
                                            )
                                        }
                                    },
                                    Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The EXTRA keys are what callers put into the launching intent. The two private keys name the
     * saved-instance entries.
     */
    companion object {
        const val EXTRA_AUTO_LOGIN = "auto_login"
        const val EXTRA_PARCEL_ID = "parcel_id"
        const val EXTRA_PARCEL_SUBMIT = "parcel_submit_confirmed"
        const val EXTRA_PARCEL_CONFIRMATION = "parcel_confirmation"
        private const val ATTEMPT_KEY = "login_attempted"
        private const val PARCEL_ATTEMPT_KEY = "parcel_attempted"
        /**
         * Kept in the companion, so every instance of this activity in the process shares one
         * budget.
         */
        private val parcelLogBudget = CaptureDiagnosticBudget(20)
        /**
         * The limit applies to each evaluateParcel call separately, not to the whole parcel
         * action.
         */
        private const val PARCEL_WATCHDOG_MS = 4_000L
    }
}
