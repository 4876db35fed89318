/*
 * Polls a page-side verify script for one parcel draft until it stops answering "waiting" or the
 * WebView no longer shows the expected page. Before each pass, run checks currentPage against the
 * expected URL and generation and the shared Compose states. It then waits 250 ms and evaluates
 * the VERIFY script built from the draft's tracking number, description and token.
 */
package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.TrackingParcelSubmission
import kz.lormerel.sloi.tracking.parcels.ParcelDraft

private class ParcelVerifyLoop(
    private val view: android.webkit.WebView,
    private val fresh: ParcelDraft,
    private val token: String,
    private val expectedUrl: String,
    private val expectedGeneration: Long,
    private val webViewState: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
    private val pageFailedState: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val currentUrlState: androidx.compose.runtime.MutableState<String>,
    private val pageGenerationState: androidx.compose.runtime.MutableState<Long>,
) {
    // Re-runs the verify script every 250 ms while it reports "waiting" and the same page is still shown.
    suspend fun run(): String {
        // Starting at "waiting" makes the page check run first, so if the page has already
        // changed, "waiting" is returned and the script never runs.
        var state = "waiting"
        while (state == "waiting" && currentPage(view, expectedUrl, expectedGeneration, webViewState, pageFailedState, loadingState, currentUrlState, pageGenerationState)) {
            kotlinx.coroutines.delay(250)
            state = evaluateParcel(view, TrackingParcelSubmission.script(TrackingParcelSubmission.Action.VERIFY, fresh.trackingNumber, fresh.description, token))
        }
        return state
    }
}
