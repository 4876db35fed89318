package kz.lormerel.sloi

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposeEffect(
    private val activity: TrackingBrowserActivity,
    private val webViewDelegate: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
) : DisposableEffectResult {
    // Re-protects the screen, then stops and destroys the WebView and clears the reference.
    override fun dispose() {
        activity.protectScreen()
        // Loading stops before destroy; both calls are skipped when no WebView is held.
        webViewDelegate.value?.stopLoading()
        webViewDelegate.value?.destroy()
        // Later readers see null instead of a destroyed WebView.
        webViewDelegate.value = null
    }
}
