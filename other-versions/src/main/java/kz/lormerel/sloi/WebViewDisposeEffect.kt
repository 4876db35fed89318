package kz.lormerel.sloi

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposeEffect(
    private val activity: TrackingBrowserActivity,
    private val webViewState: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
) : DisposableEffectResult {
    // Re-protects the screen, then stops and destroys the WebView and clears the reference.
    override fun dispose() {
        activity.protectScreen()
        // Loading stops before destroy; both calls are skipped when no WebView is held.
        webViewState.value?.stopLoading()
        webViewState.value?.destroy()
        // Later readers see null instead of a destroyed WebView.
        webViewState.value = null
    }
}
