/*
 * Confines a WebView to the saved account's site and mirrors each page's lifecycle into shared
 * Compose states. Cross-origin main-frame requests get a 403 text response or are refused in
 * shouldOverrideUrlLoading. Page start, SSL errors and main-frame errors all bump the page
 * generation counter, clear the in-flight flags, protect the screen and reset the current URL.
 * onPageFinished publishes the URL only for a current, non-failed page, injects the layout script
 * on the user page, and hands off to requestSignIn when automatic login was asked for and has not
 * yet been attempted.
 */
package kz.lormerel.sloi

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.TrackingSiteLayout

private class BlockingWebViewClient(
    private val saved: TrackingAccount,
    private val noticeState: MutableState<String?>,
    private val activity: TrackingBrowserActivity,
    private val pageGenerationState: MutableState<Long>,
    private val pageFailedState: MutableState<Boolean>,
    private val preflightInFlightState: MutableState<Boolean>,
    private val submitInFlightState: MutableState<Boolean>,
    private val currentUrlState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val autoLoginRequested: Boolean,
    private val webViewState: MutableState<WebView?>
) : WebViewClient() {
    /**
     * Only main-frame requests are screened here; subresources from any origin still load, because
     * returning null lets the WebView fetch normally.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        return if (request.isForMainFrame &&
            !TrackingSite.isSameOrigin(saved.site, request.url.toString())
        ) {
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked",
                emptyMap(),
                "Переход на другой сайт заблокирован".toByteArray().inputStream()
            )
        } else {
            null
        }
    }

    /**
     * Returning true cancels the navigation, so any cross-origin link is dropped, subframe ones
     * included, but the notice is set only for main-frame attempts.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val sameOrigin = TrackingSite.isSameOrigin(saved.site, request.url.toString())
        if (!sameOrigin && request.isForMainFrame) {
            noticeState.value =
                "Переход на другой сайт заблокирован. Проверьте адрес в настройках."
        }
        return !sameOrigin
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Raising the generation lets work started for an earlier page see that it is stale; the
        // in-flight flags are cleared because a new page makes them void.
        pageGenerationState.value += 1
        pageFailedState.value = false
        preflightInFlightState.value = false
        submitInFlightState.value = false
        activity.protectScreen()
        currentUrlState.value = ""
        loadingState.value = true
        noticeState.value = ""
        // A start URL that fails the origin check is stopped and marked failed, so onPageFinished
        // returns early for it.
        if (!TrackingSite.isSameOrigin(saved.site, url)) {
            pageFailedState.value = true
            view.stopLoading()
            loadingState.value = false
            noticeState.value = "Открывать можно только выбранный HTTPS-сайт."
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        // Skips callbacks for a URL the view has already moved past, and pages already marked
        // failed by the start, SSL or error handlers.
        if (url != view.url || pageFailedState.value) return
        currentUrlState.value = if (TrackingSite.isSameOrigin(saved.site, url)) url else ""
        loadingState.value = false
        if (TrackingSite.origin(currentUrlState.value) == "https://tracking-site.kz" &&
            Uri.parse(currentUrlState.value).path == "/user"
        ) {
            view.evaluateJavascript(TrackingSiteLayout.script, null)
        }
        // Enters requestSignIn only while no automatic attempt is recorded; the return skips the
        // leftover-form notice for this load.
        if (autoLoginRequested && !activity.loginAttempt.automaticAttempted) {
            requestSignIn(
                activity,
                loadingState,
                pageFailedState,
                preflightInFlightState,
                submitInFlightState,
                currentUrlState,
                pageGenerationState,
                webViewState,
                noticeState,
                view,
                saved,
                false
            )
            return
        }
        // After an automatic attempt, with no submission pending, a page that still allows filling
        // the login means the site kept the form, so the user is told no retry follows.
        if (
            !submitInFlightState.value &&
            activity.loginAttempt.automaticAttempted &&
            TrackingSite.canFillLogin(saved.site, currentUrlState.value)
        ) {
            noticeState.value =
                "Сайт оставил форму входа. Проверьте логин, пароль или требуемое подтверждение; " +
                    "автоматического повтора не будет."
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        pageGenerationState.value += 1
        pageFailedState.value = true
        preflightInFlightState.value = false
        submitInFlightState.value = false
        // cancel() refuses the connection instead of proceeding, and the rest resets state like a
        // failed main-frame load.
        handler.cancel()
        activity.protectScreen()
        currentUrlState.value = ""
        loadingState.value = false
        noticeState.value =
            "Ошибка сертификата сайта. Подключение остановлено; данные не подставлены."
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Subresource errors are ignored; only a failing main document marks the page failed.
        if (request.isForMainFrame) {
            pageGenerationState.value += 1
            pageFailedState.value = true
            preflightInFlightState.value = false
            submitInFlightState.value = false
            activity.protectScreen()
            loadingState.value = false
            currentUrlState.value = ""
            noticeState.value =
                "Сайт недоступен. Проверьте интернет и нажмите «Обновить»."
        }
    }
}
