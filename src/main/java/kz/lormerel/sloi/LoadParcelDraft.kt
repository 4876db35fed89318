/*
 * Loads the stored tracking account and, when a parcel id is given, the matching parcel draft,
 * writing the results into Compose state holders. Each read runs on the IO dispatcher. The account
 * step always runs first, and the draft step is skipped when parcelId is null.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore

internal suspend fun loadParcelDraft(
    parcelId: String?,
    parcelSubmitRequested: Boolean,
    activity: TrackingBrowserActivity,
    accountState: MutableState<TrackingAccount?>,
    noticeState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    parcelStore: ParcelDraftStore,
    parcelDraftState: MutableState<ParcelDraft?>,
    parcelNoticeState: MutableState<String>,
) {
    val accountResult = withContext(Dispatchers.IO) { TrackingAccountStore(activity.applicationContext).read() }
    accountResult.onSuccess { stored ->
        accountState.value = stored
        if (stored == null) noticeState.value = "Сначала сохраните адрес сайта в настройках."
    }.onFailure {
        noticeState.value = "Не удалось прочитать защищённые настройки. Вернитесь в настройки сайта."
    }
    // Loading becomes true only when an account is present; a failed read leaves accountState
    // unchanged, so an earlier value still counts.
    loadingState.value = accountState.value != null

    // With no parcel id, the draft and its notice keep their previous values.
    if (parcelId == null) return

    val draftsResult = withContext(Dispatchers.IO) { parcelStore.readAll() }
    val drafts = draftsResult.getOrNull()
    // A failed read gives null drafts and so a null draft; if ids repeat, the first match wins.
    val currentDraft = drafts?.firstOrNull { it.id == parcelId }
    parcelDraftState.value = currentDraft
    // Branch order matters: a read failure is reported instead of "not found", and SENT or
    // PENDING_CONFIRMATION take priority over parcelSubmitRequested, so a SENT draft with a submit
    // request still gets the no-resend notice.
    parcelNoticeState.value =
        if (draftsResult.isFailure) {
            "Не удалось прочитать черновик. Поля сайта не заполняются."
        } else if (parcelDraftState.value == null) {
            "Черновик не найден. Поля сайта не заполняются."
        } else if (parcelDraftState.value?.status == ParcelDraftStatus.SENT) {
            "Посылка уже подтверждена на сайте. Повторной отправки нет."
        } else if (parcelDraftState.value?.status == ParcelDraftStatus.PENDING_CONFIRMATION) {
            "Проверяем результат на сайте, без повторной отправки…"
        } else if (parcelSubmitRequested) {
            "После входа проверим дубликат и добавим подтверждённую посылку…"
        } else {
            "Вернитесь к черновику и подтвердите добавление посылки."
        }
}
