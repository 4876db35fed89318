package kz.lormerel.sloi.tracking

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Removes cookies, web storage, cache and form data used by the tracking WebView. */
object TrackingWebSession {
    suspend fun clear(context: Context) {
        // Waits until cookie removal has finished and been flushed. Resume is skipped if the
        // caller was cancelled.
        suspendCancellableCoroutine<Unit> { continuation ->
            CookieManager.getInstance().removeAllCookies {
                CookieManager.getInstance().flush()
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
        WebStorage.getInstance().deleteAllData()

        // A temporary WebView is used to clear the shared cache and form data.
        val webView = WebView(context)
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        // The view is destroyed right away and is never attached to a window.
        webView.destroy()
    }
}
