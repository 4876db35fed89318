/*
 * Gates requestParcelAction on the parcel id, the draft's status and the page currently shown. The
 * check can be invoked repeatedly: it stays inert until the user page of the fixed tracking origin
 * has finished loading, and it stops for good once the activity records a parcel attempt.
 */
package kz.lormerel.sloi

import android.net.Uri
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

/**
 * Starts the parcel action once the user page of the tracking site has
 * finished loading and the draft is waiting for confirmation or submission.
 */
private class ParcelSubmitCheck(
    private val parcelId: String?,
    private val activity: TrackingBrowserActivity,
    private val parcelSubmitRequested: Boolean,
    private val parcelDraftState: MutableState<ParcelDraft?>,
    private val loadingState: MutableState<Boolean>,
    private val currentUrlState: MutableState<String>,
    private val scope: CoroutineScope,
    private val webViewState: MutableState<WebView?>,
    private val accountState: MutableState<TrackingAccount?>,
    private val parcelBusyState: MutableState<Boolean>,
    private val pageFailedState: MutableState<Boolean>,
    private val pageGenerationState: MutableState<Long>,
    private val parcelConfirmation: String,
    private val parcelStore: ParcelDraftStore,
    private val parcelNoticeState: MutableState<String?>
) {
    operator fun invoke() {
        // Returns without effect when there is no parcel id or a parcel attempt is already
        // recorded.
        if (parcelId == null || activity.parcelAttempted) return
        // A draft awaiting confirmation always qualifies, while a plain draft qualifies only when
        // submission was requested. A null draft gives a null status, so shouldSubmit is false.
        val shouldSubmit = parcelDraftState.value?.status ==
            ParcelDraftStatus.PENDING_CONFIRMATION || (
                parcelDraftState.value?.status == ParcelDraftStatus.DRAFT &&
                    parcelSubmitRequested
                )
        // Also waits until loading is done and the current URL is the /user path on the tracking
        // origin; the empty URL set during loads and failures has no /user path, so it never
        // passes.
        if (!shouldSubmit ||
            loadingState.value ||
            TrackingSite.origin(currentUrlState.value) != "https://tracking-site.kz" ||
            Uri.parse(currentUrlState.value).path != "/user"
        ) {
            return
        }
        requestParcelAction(
            parcelSubmitRequested,
            activity,
            scope,
            webViewState,
            accountState,
            parcelDraftState,
            parcelBusyState,
            loadingState,
            pageFailedState,
            currentUrlState,
            pageGenerationState,
            parcelConfirmation,
            parcelStore,
            parcelNoticeState
        )
    }
}
