/*
 * Runs the built-in translation mode as an accessibility service. A floating S button starts live
 * translation for the app in front, and later window, content and scroll events from that app
 * schedule fresh screen captures. Each run goes from capture to OCR to a refresh-policy decision,
 * then to on-device translation and rendering, and each stage has its own timeout. Every new run,
 * cancellation and failure advances a generation counter, and the capture, OCR and translation
 * callbacks check it through acceptRequest so that stale results are dropped. Broadcast commands
 * and stored preferences switch the session on and off.
 */
package kz.lormerel.sloi.service

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kz.lormerel.sloi.InternalUiState
import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion
import kz.lormerel.sloi.ocr.ChineseOcrEngine
import kz.lormerel.sloi.ocr.OcrViewportSnapshot
import kz.lormerel.sloi.ocr.ScriptClassifier
import kz.lormerel.sloi.overlay.BubbleState
import kz.lormerel.sloi.overlay.OverlayController
import kz.lormerel.sloi.overlay.OverlayOcrAction
import kz.lormerel.sloi.overlay.OverlayRefreshPolicy
import kz.lormerel.sloi.overlay.OverlayWindowMode
import kz.lormerel.sloi.rendering.ColorSampler
import kz.lormerel.sloi.settings.SloiPreferences
import kz.lormerel.sloi.settings.TranslationMode
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import kz.lormerel.sloi.translation.OnDeviceTranslator

class SloiAccessibilityService : AccessibilityService() {
    /**
     * The session components are null while no session runs. enableSession creates them together,
     * and shutdownResources closes and clears them together.
     */
    private var overlay: OverlayController? = null
    private var ocrEngine: ChineseOcrEngine? = null
    private var translator: OnDeviceTranslator? = null
    private var screenshotSource: AccessibilityScreenshotSource? = null

    /**
     * True while live translation follows targetPackage. stopLiveTranslation, fail and
     * shutdownResources clear it together with the target.
     */
    private var liveEnabled = false
    /**
     * prepareModel sets modelPreparing while translator.prepare is outstanding. Together the two
     * flags stop a second preparation from starting, and they make taps before readiness restart
     * preparation instead of capturing.
     */
    private var modelReady = false
    private var modelPreparing = false
    /**
     * Set from the start of a capture until the run ends in a result, a policy decision or a
     * failure. A scheduled refresh that fires while it is set does nothing, and content probes are
     * queued instead.
     */
    private var busy = false
    private var destroyed = false
    /**
     * Request token. translateCurrentScreen takes ++generation for each run, and cancelActiveWork
     * and fail also advance it, so any callback that carries an older value is rejected by
     * acceptRequest.
     */
    private var generation = 0L

    private var refreshRunnable: Runnable? = null
    /**
     * At most one stage timeout is armed at a time. stageTimeoutGeneration records which request
     * owns it, so a late callback from an old request cannot clear a newer request's timeout.
     */
    private var stageTimeout: Runnable? = null
    private var stageTimeoutGeneration: Long? = null
    private var targetPackage: String? = null
    /**
     * Window to capture for the target app. INVALID_WINDOW_ID makes captureWindow decline, which
     * sends the run to a full-display capture.
     */
    private var targetWindowId: Int = INVALID_WINDOW_ID
    /**
     * Last foreground app other than SLOI. It is the fallback when rootInActiveWindow is missing,
     * blank or belongs to SLOI.
     */
    private var lastForegroundPackage: String? = null
    private var lastForegroundWindowId: Int = INVALID_WINDOW_ID
    /**
     * Elapsed-realtime time of the latest capture request. Captures are kept at least
     * MIN_SCREENSHOT_INTERVAL_MS apart from it.
     */
    private var lastScreenshotAt = 0L
    /**
     * Snapshot of the OCR text behind the translation now shown, compared with each new OCR pass
     * to tell whether the page changed. Null means the next pass cannot count as the same page.
     */
    private var displayedSnapshot: OcrViewportSnapshot? = null
    /**
     * Counts consecutive KEEP_AND_RETRY results, up to MAX_EMPTY_REFRESH_RETRIES, before the
     * visible translation is dropped.
     */
    private var emptyRefreshRetries = 0
    /**
     * A content change that arrives while busy is remembered here, together with the shortest
     * settle delay asked for, and replayed by schedulePendingContentProbe after the run ends.
     * Long.MAX_VALUE means no delay is recorded.
     */
    private var contentProbePending = false
    private var pendingContentDelayMs = Long.MAX_VALUE
    /**
     * Time of the last preserving run. requestContentProbe keeps probes at least
     * CONTENT_PROBE_COOLDOWN_MS after it, and 0 lets the next probe wait only its settle delay.
     */
    private var lastContentProbeAt = 0L
    private var structuralRefreshInFlight = false
    /**
     * notifyUser uses these to suppress the same toast text for TOAST_REPEAT_GUARD_MS.
     */
    private var lastToastMessage: String? = null
    private var lastToastAt = 0L

    /**
     * All delayed work is posted on this handler: refreshes, stage timeouts and display-capture
     * retries. That lets onDestroy drop all of it in one call.
     */
    private val main = Handler(Looper.getMainLooper())
    private var receiverRegistered = false

    /**
     * Stored once so that onServiceConnected adds, and onUnbind and onDestroy remove, the same
     * listener object.
     */
    private val internalUiListener: (Boolean) -> Unit = ::onInternalUiVisibility

    /**
     * Control channel for the rest of the app. The enable, disable, refresh and mode-change
     * actions map onto the session methods below.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                ACTION_ENABLE -> enableSession()
                ACTION_DISABLE -> disableSession()
                ACTION_REFRESH -> {
                    // Refresh has three outcomes: it starts model preparation if the model is not
                    // ready, recaptures at once while live without clearing a shown translation,
                    // or otherwise resets the button to READY and prompts the user to open an app.
                    if (!modelReady) prepareModel() else if (liveEnabled) invalidateAndSchedule(0L, false) else {
                        overlay?.setBubbleState(BubbleState.READY)
                        RuntimeState.update(RuntimePhase.READY, "Откройте приложение, которое нужно перевести, и нажмите S", 0, overlay != null)
                    }
                }
                ACTION_MODE_CHANGED -> syncRequestedMode()
            }
        }
    }

    /**
     * destroyed is cleared first because enableSession refuses to run while it is set. Listening
     * for commands and internal UI visibility then starts before the service syncs to the stored
     * mode.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        destroyed = false
        registerCommandReceiver()
        InternalUiState.addListener(internalUiListener)
        syncRequestedMode()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Every event re-checks the preferences, so switching mode or withdrawing the disclosure
        // stops a running session on the next event, even without a broadcast.
        val value = event ?: return
        if (destroyed) return
        if (
            SloiPreferences.mode(this) != TranslationMode.BUILT_IN ||
            !SloiPreferences.isBuiltInRequested(this) ||
            !SloiPreferences.isBuiltInDisclosureAccepted(this)
        ) {
            // Without an accepted disclosure the requested flag is cleared as well, so the session
            // does not come back until the user accepts again.
            if (!SloiPreferences.isBuiltInDisclosureAccepted(this)) {
                SloiPreferences.setBuiltInRequested(this, false)
            }
            if (overlay != null) disableSession()
            return
        }
        // Starts a session lazily on the first event that the preferences allow when none is
        // running.
        if (overlay == null) enableSession()
        // Events are ignored while a SLOI screen is showing. onInternalUiVisibility handles
        // pausing and resuming.
        if (InternalUiState.visible) return

        val eventPackage = value.packageName?.toString()
        // Events from SLOI's own package must not change the tracked foreground app.
        if (eventPackage == packageName) return
        // Foreground tracking runs even when live mode is off, so a later tap on S knows which app
        // to translate.
        updateForeground(value)
        if (!liveEnabled) return
        val targetPackage = this.targetPackage ?: return
        // When the user leaves the target app, pending work is cancelled and the translation
        // hidden. liveEnabled and targetPackage stay set, so later events from that app can
        // schedule refreshes again.
        if (currentForegroundPackage() != targetPackage) {
            structuralRefreshInFlight = false
            cancelActiveWork()
            overlay?.clearScreenContext()
            overlay?.hideTranslation(false)
            overlay?.setBubbleState(BubbleState.ACTIVE)
            RuntimeState.update(
                RuntimePhase.READY,
                "Перевод ждёт $targetPackage. Вернитесь в выбранное приложение",
                0,
                true,
            )
            return
        }
        // Events from other packages are still ignored while the target is in front.
        if (!isEventFromTarget(value, targetPackage)) return

        when (value.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                // A window change clears the shown translation, because its text belonged to the
                // old window, and waits WINDOW_SETTLE_MS before capturing.
                if (isTargetWindowChange(value)) {
                    invalidateAndSchedule(WINDOW_SETTLE_MS, clearTranslation = true)
                }
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Пока перевод показан, изменения содержимого его не сбрасывают.
                if (overlay?.isTranslationVisible() != true) {
                    // The probe keeps whatever is shown and waits at least CONTENT_SETTLE_MS, plus
                    // any cooldown.
                    requestContentProbe(CONTENT_SETTLE_MS)
                }
            }
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                if (isMeaningfulVerticalScroll(value)) {
                    // Following needs a visible translation and at least MIN_VERTICAL_SCROLL_PX of
                    // vertical movement. For example, a scroll with dy = 1 while a translation is
                    // shown refreshes with clearTranslation = true, which hides it.
                    val followed = overlay?.isTranslationVisible() == true &&
                        abs(value.scrollDeltaY) >= MIN_VERTICAL_SCROLL_PX
                    if (followed) {
                        // Сдвигаем показанный перевод вслед за прокруткой.
                        overlay?.offsetTranslationForScroll(value.scrollDeltaX, value.scrollDeltaY)
                    }
                    // После прокрутки экран перечитывается заново; сдвинутый перевод остаётся до нового.
                    invalidateAndSchedule(SCROLL_SETTLE_MS, clearTranslation = !followed)
                }
            }
        }
    }

    /**
     * Drops in-flight work and hides the translation without leaving live mode or closing the
     * session.
     */
    override fun onInterrupt() {
        cancelActiveWork()
        overlay?.clearScreenContext()
        overlay?.hideTranslation(false)
    }

    /**
     * Unlike onDestroy, this neither sets destroyed nor empties the handler. A pending
     * display-capture retry is still rejected by acceptRequest, because cancelActiveWork advanced
     * the generation.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        InternalUiState.removeListener(internalUiListener)
        shutdownResources(updateState = true)
        unregisterCommandReceiver()
        return super.onUnbind(intent)
    }

    /**
     * destroyed is set first so callbacks that arrive during teardown return early. Every
     * remaining message on the main handler is then removed, including display-capture retries
     * that no field tracks.
     */
    override fun onDestroy() {
        destroyed = true
        InternalUiState.removeListener(internalUiListener)
        shutdownResources(updateState = true)
        unregisterCommandReceiver()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The built-in mode needs all four conditions, including Android 11 (API 30) or newer.
     * Otherwise any running session is stopped and the requested flag cleared.
     */
    private fun syncRequestedMode() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            SloiPreferences.mode(this) == TranslationMode.BUILT_IN &&
            SloiPreferences.isBuiltInRequested(this) &&
            SloiPreferences.isBuiltInDisclosureAccepted(this)
        ) enableSession() else disableSession()
    }

    /**
     * Checks run in this order: destroyed, disclosure, API level, existing session. A call while a
     * session exists only republishes READY or PREPARING state.
     */
    private fun enableSession() {
        if (destroyed) return
        if (!SloiPreferences.isBuiltInDisclosureAccepted(this)) {
            SloiPreferences.setBuiltInRequested(this, false)
            RuntimeState.update(
                RuntimePhase.ERROR,
                "Сначала подтвердите доступ к экрану в приложении SLOI",
                0,
                false,
            )
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            RuntimeState.update(RuntimePhase.ERROR, "Встроенный режим требует Android 11 или новее. Выберите совместимый режим", 0, false)
            return
        }
        if (overlay != null) {
            RuntimeState.update(
                if (modelReady) RuntimePhase.READY else RuntimePhase.PREPARING,
                if (modelReady) "Готово. Откройте приложение и нажмите S" else "Готовим русский перевод…",
                0,
                true,
            )
            return
        }
        // Components are created fresh for each session. The overlay is assigned before attach, so
        // when attaching fails, failFatal's cleanup can still close it.
        SloiPreferences.setBuiltInRequested(this, true)

        screenshotSource = AccessibilityScreenshotSource(this)
        ocrEngine = ChineseOcrEngine()
        translator = OnDeviceTranslator()
        val controller = OverlayController(
            this,
            ::handleBubbleTap,
            ::stopLiveTranslation,
            OverlayWindowMode.ACCESSIBILITY_OVERLAY,
        )
        overlay = controller
        if (!controller.attach()) {
            val reason = controller.attachError ?: "Android не смог показать кнопку S"
            failFatal(reason)
            return
        }
        prepareModel()
    }

    /**
     * Needs a running session; with no overlay or translator it returns quietly. The owner overlay
     * is captured so that callbacks arriving after the session was shut down or replaced fail the
     * identity check and are ignored.
     */
    private fun prepareModel() {
        if (destroyed || modelReady || modelPreparing) return
        val owner = overlay ?: return
        val model = translator ?: return
        modelPreparing = true
        owner.setBubbleState(BubbleState.BUSY)
        RuntimeState.update(RuntimePhase.PREPARING, "Готовим русский перевод на устройстве…", 0, true)
        // On error only modelPreparing is cleared while modelReady stays false, so the next tap on
        // S or refresh broadcast calls prepareModel again.
        model.prepare(
            onReady = {
                if (destroyed || overlay !== owner) return@prepare
                modelPreparing = false
                modelReady = true
                owner.setBubbleState(BubbleState.READY)
                RuntimeState.update(
                    RuntimePhase.READY,
                    "Готово. Откройте нужное приложение и нажмите S",
                    0,
                    true,
                )
                notifyUser("Откройте приложение и нажмите S. Повторное нажатие уберёт перевод")
            },
            onError = { error ->
                if (destroyed || overlay !== owner) return@prepare
                modelPreparing = false
                fail("Не удалось подготовить русский перевод: ${error.message ?: "проверьте интернет"}")
            },
        )
    }

    /**
     * Clears the stored request so that neither syncRequestedMode nor the event gate restarts the
     * session.
     */
    private fun disableSession() {
        SloiPreferences.setBuiltInRequested(this, false)
        shutdownResources(updateState = true)
    }

    /**
     * Resets every session field, then cancels work before closing the overlay, so the restore
     * calls in cancelActiveWork still reach an open overlay. It closes the overlay, then OCR, then
     * the translator. updateState = false lets failFatal publish its own state.
     */
    private fun shutdownResources(updateState: Boolean) {
        liveEnabled = false
        targetPackage = null
        targetWindowId = INVALID_WINDOW_ID
        displayedSnapshot = null
        emptyRefreshRetries = 0
        contentProbePending = false
        pendingContentDelayMs = Long.MAX_VALUE
        structuralRefreshInFlight = false
        lastContentProbeAt = 0L
        modelReady = false
        modelPreparing = false
        cancelActiveWork()
        overlay?.close()
        overlay = null
        ocrEngine?.close()
        ocrEngine = null
        translator?.close()
        translator = null
        screenshotSource = null
        if (updateState) {
            RuntimeState.update(RuntimePhase.STOPPED, "Переводчик выключен", 0, false)
        }
    }

    /**
     * Tap cases, in order: a SLOI screen is showing (ignored); the model is not ready (prepare
     * it); no translatable app is in front (show a hint); the same target is already live (remove
     * a shown translation, otherwise recapture); anything else starts live mode for the current
     * foreground app, replacing any previous target.
     */
    private fun handleBubbleTap() {
        if (InternalUiState.visible) return
        if (!modelReady) {
            prepareModel()
            notifyUser("Готовим модель перевода. При первой загрузке нужен интернет")
            return
        }
        val foreground = currentForegroundPackage()
        if (foreground.isNullOrBlank() || foreground == packageName) {
            notifyUser("Сначала откройте приложение, которое нужно переводить")
            return
        }
        if (liveEnabled && targetPackage == foreground) {
            if (overlay?.isTranslationVisible() == true) {
                stopLiveTranslation()
                notifyUser("Перевод убран. Нажмите S ещё раз, чтобы перевести экран")
            } else {
                // Перевод не показан: повторяем захват, не выключая живой режим.
                invalidateAndSchedule(0L, clearTranslation = false)
            }
            return
        }

        // Starting or switching a target resets all per-page state and captures at once, which
        // clears any translation left from the previous target.
        liveEnabled = true
        targetPackage = foreground
        targetWindowId = currentForegroundWindowId()
        displayedSnapshot = null
        emptyRefreshRetries = 0
        lastContentProbeAt = 0L
        structuralRefreshInFlight = false
        overlay?.hideTranslation(false)
        overlay?.setBubbleState(BubbleState.ACTIVE)
        RuntimeState.update(
            RuntimePhase.READY,
            "Автоперевод включён для $foreground. Листайте страницу",
            0,
            true,
        )
        invalidateAndSchedule(0L, clearTranslation = true)
    }

    /**
     * Used by a second tap on S and passed to OverlayController. It leaves the session and the
     * model intact, so the next tap can restart live mode at once.
     */
    private fun stopLiveTranslation() {
        liveEnabled = false
        targetPackage = null
        targetWindowId = INVALID_WINDOW_ID
        displayedSnapshot = null
        emptyRefreshRetries = 0
        lastContentProbeAt = 0L
        structuralRefreshInFlight = false
        cancelActiveWork()
        overlay?.clearScreenContext()
        overlay?.hideTranslation()
        overlay?.setBubbleState(BubbleState.READY)
        if (overlay != null) {
            RuntimeState.update(RuntimePhase.READY, "Перевод убран. Откройте приложение и нажмите S", 0, true)
        }
    }

    /**
     * The active window's root is preferred. The event's package and window id are used only when
     * the root's package is missing, blank or SLOI's, and SLOI's own package is never recorded.
     */
    private fun updateForeground(event: AccessibilityEvent) {
        val activeWindow = activeWindowIdentity()
        val packageName = activeWindow?.packageName
        if (!packageName.isNullOrBlank() && packageName != this.packageName) {
            lastForegroundPackage = packageName
            lastForegroundWindowId = activeWindow?.windowId ?: event.windowId
        } else {
            val eventPackage = event.packageName?.toString()
            if (!eventPackage.isNullOrBlank() && eventPackage != this.packageName) {
                lastForegroundPackage = eventPackage
                lastForegroundWindowId = event.windowId
            }
        }
        // Keeps targetWindowId on the target's newest foreground window for later captures and
        // isTargetWindowChange. Negative ids are not copied.
        if (lastForegroundPackage == targetPackage && lastForegroundWindowId >= 0) {
            targetWindowId = lastForegroundWindowId
        }
    }

    /**
     * Returns null while a SLOI screen is showing or SLOI's window is active, so any comparison
     * with targetPackage fails and no capture proceeds. Otherwise it returns the active package,
     * falling back to the last recorded one.
     */
    private fun currentForegroundPackage(): String? {
        // Пока открыт внутренний экран SLOI, переводить нечего.
        if (InternalUiState.visible) return null
        val activeWindow = activeWindowIdentity()
        val activePackage = activeWindow?.packageName
        if (activePackage == packageName) return null
        if (!activePackage.isNullOrBlank()) return activePackage
        return lastForegroundPackage
    }

    /**
     * Follows the same fallback as currentForegroundPackage, but ignores InternalUiState.
     */
    private fun currentForegroundWindowId(): Int {
        val activeWindow = activeWindowIdentity()
        val activePackage = activeWindow?.packageName
        if (!activePackage.isNullOrBlank() && activePackage != packageName) {
            return activeWindow?.windowId ?: lastForegroundWindowId
        }
        return lastForegroundWindowId
    }

    /**
     * Reads the package and id, then releases the node. recycle is called only below Android 13
     * (API 33), and the finally block runs it even if reading throws.
     */
    private fun activeWindowIdentity(): ActiveWindowIdentity? {
        val root = rootInActiveWindow ?: return null
        return try {
            ActiveWindowIdentity(root.packageName?.toString(), root.windowId)
        } finally {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                root.recycle()
            }
        }
    }
    /**
     * Restarts the refresh cycle: it cancels any run or pending refresh, optionally forgets and
     * hides the current translation, then schedules a new capture. The preserve flag is computed
     * before cancelActiveWork, so it reflects whether a translation was visible when the call
     * arrived.
     */
    private fun invalidateAndSchedule(delayMs: Long, clearTranslation: Boolean) {
        if (!liveEnabled || destroyed || InternalUiState.visible) return
        val keepVisibleUntilReplacementArrives = !clearTranslation && overlay?.isTranslationVisible() == true
        cancelActiveWork()
        if (clearTranslation) {
            displayedSnapshot = null
            overlay?.clearScreenContext()
            overlay?.hideTranslation(false)
        }
        overlay?.setBubbleState(BubbleState.ACTIVE)
        scheduleRefresh(delayMs, preserveTranslation = keepVisibleUntilReplacementArrives)
    }

    private fun requestStructuralRefresh() {
        if (!liveEnabled || destroyed || structuralRefreshInFlight) return
        structuralRefreshInFlight = true
        invalidateAndSchedule(CONTENT_SETTLE_MS, clearTranslation = true)
    }

    /**
     * A probe never replaces a refresh that is already scheduled. Example: settleMs 650 with the
     * last preserving run 400 ms ago gives a cooldown of 1500 − 400 = 1100, so the probe waits
     * max(650, 1100) = 1100 ms. After lastContentProbeAt is reset to 0, the remainder clamps to 0
     * and the probe waits 650 ms.
     */
    private fun requestContentProbe(settleMs: Long) {
        if (!liveEnabled || destroyed) return
        // While a run is busy the probe is deferred. min keeps the shortest delay asked for, so a
        // request for 650 after an earlier 3000 leaves 650.
        if (busy) {
            contentProbePending = true
            pendingContentDelayMs = min(pendingContentDelayMs, settleMs)
            return
        }
        if (refreshRunnable != null) return
        val cooledDownMs = max(CONTENT_PROBE_COOLDOWN_MS, settleMs)
        val cooldownRemaining = (cooledDownMs -
            (SystemClock.elapsedRealtime() - lastContentProbeAt)).coerceAtLeast(0L)
        scheduleRefresh(max(settleMs, cooldownRemaining), preserveTranslation = true)
    }

    /**
     * Only one refresh is pending at a time, and a new call replaces it. The runnable clears
     * refreshRunnable before checking busy, so a refresh that fires during a run is dropped, not
     * retried, and no longer blocks requestContentProbe.
     */
    private fun scheduleRefresh(delayMs: Long, preserveTranslation: Boolean) {
        cancelScheduledRefresh()
        if (!liveEnabled || destroyed || overlay == null || InternalUiState.visible) return
        val runnable = Runnable {
            refreshRunnable = null
            if (!busy && liveEnabled && !destroyed) {
                translateCurrentScreen(preserveTranslation = preserveTranslation)
            }
        }
        refreshRunnable = runnable
        main.postDelayed(runnable, delayMs)
    }

    private fun cancelScheduledRefresh() {
        refreshRunnable?.let(main::removeCallbacks)
        refreshRunnable = null
    }

    /**
     * Starts a pipeline run. It needs the target in front and enforces the capture interval by
     * rescheduling. It then marks busy, takes a new generation, arms the capture timeout and asks
     * for a window capture, falling back to the full display.
     */
    private fun translateCurrentScreen(preserveTranslation: Boolean) {
        if (!liveEnabled || !modelReady || busy || destroyed || InternalUiState.visible) return
        val targetPackage = this.targetPackage ?: return
        if (currentForegroundPackage() != targetPackage) {
            structuralRefreshInFlight = false
            return
        }

        val sinceLastScreenshot = SystemClock.elapsedRealtime() - lastScreenshotAt
        // Example: a capture 200 ms ago leaves 550 − 200 = 350 ms, so the run is rescheduled for
        // 350 ms with the same preserve flag.
        val limitRemaining = MIN_SCREENSHOT_INTERVAL_MS - sinceLastScreenshot
        if (limitRemaining > 0L) {
            scheduleRefresh(limitRemaining, preserveTranslation = preserveTranslation)
            return
        }

        busy = true
        contentProbePending = false
        pendingContentDelayMs = Long.MAX_VALUE
        // Only preserving runs count toward the content-probe cooldown.
        if (preserveTranslation) lastContentProbeAt = SystemClock.elapsedRealtime()
        val requestGeneration = ++generation
        // The window id is re-read just before capturing, so the capture targets the window now in
        // front.
        targetWindowId = currentForegroundWindowId()
        overlay?.setBubbleState(BubbleState.BUSY)
        RuntimeState.update(RuntimePhase.CAPTURING, "Читаем текущий экран…", 0, true)
        armStageTimeout(requestGeneration, CAPTURE_TIMEOUT_MS, "Android не передал снимок экрана")

        val source = screenshotSource
        if (source == null) {
            fail("Служба снимка экрана недоступна")
            return
        }
        lastScreenshotAt = SystemClock.elapsedRealtime()
        // Сначала снимаем только окно целевого приложения; если это не принято,
        // снимаем весь дисплей.
        val accepted = source.captureWindow(
            targetWindowId,
            onCaptured = { captured ->
                onCaptured(captured, requestGeneration, preserveTranslation)
            },
            onError = { error ->
                if (error == ERROR_TAKE_SCREENSHOT_SECURE_WINDOW_COMPAT) {
                    // A protected window is reported as a failure at once instead of being retried
                    // on the display.
                    handleCaptureFailure(error, requestGeneration, preserveTranslation)
                } else {
                    // Кроме защищённого окна, любая ошибка ведёт к снимку всего дисплея.
                    retryWithDisplayCapture(requestGeneration, preserveTranslation)
                }
            },
        )
        // captureWindow returns false without calling back when it cannot capture this window, so
        // the full display is captured instead.
        if (!accepted) captureDisplay(requestGeneration, preserveTranslation)
    }

    /**
     * Any change in SLOI's own UI cancels work and forgets the displayed snapshot. When that UI
     * hides, with live mode on and the model ready, a fresh non-preserving capture is scheduled if
     * the target is in front; otherwise only the overlay's screen context is cleared.
     */
    private fun onInternalUiVisibility(visible: Boolean) {
        if (destroyed) return
        cancelActiveWork()
        displayedSnapshot = null
        structuralRefreshInFlight = false
        overlay?.setInternalUiVisible(visible)
        if (visible) {
            if (liveEnabled) RuntimeState.update(
                RuntimePhase.READY,
                "Перевод приостановлен на экране SLOI",
                0,
                true,
            )
        } else if (liveEnabled && modelReady) {
            overlay?.setBubbleState(BubbleState.ACTIVE)
            if (currentForegroundPackage() == targetPackage) {
                scheduleRefresh(WINDOW_SETTLE_MS, preserveTranslation = false)
            } else {
                overlay?.clearScreenContext()
            }
        }
    }

    /**
     * Gate for every async step. It returns false for a stale generation, after destroy, or with
     * live mode off. If the request is current but the target has left the front, or a SLOI screen
     * is showing, it also cancels work and, unless a SLOI screen is up, hides the translation,
     * which is why callers simply return on false.
     */
    private fun acceptRequest(requestGeneration: Long): Boolean {
        if (destroyed || generation != requestGeneration || !liveEnabled) return false
        if (!InternalUiState.visible && currentForegroundPackage() == targetPackage) return true

        cancelActiveWork()
        structuralRefreshInFlight = false
        if (!InternalUiState.visible) {
            overlay?.clearScreenContext()
            overlay?.hideTranslation(false)
        }
        return false
    }


    private fun retryWithDisplayCapture(requestGeneration: Long, preserveTranslation: Boolean) {
        if (!acceptRequest(requestGeneration)) return
        clearStageTimeout(requestGeneration)
        // During the wait busy is false and no timeout is armed, so a refresh scheduled meanwhile
        // can run. That refresh advances the generation, and acceptRequest then drops the delayed
        // display capture.
        busy = false
        // Перед повтором выдерживаем минимальный интервал между снимками.
        val delayMs = (MIN_SCREENSHOT_INTERVAL_MS -
            (SystemClock.elapsedRealtime() - lastScreenshotAt)).coerceAtLeast(0L)
        // Example: if the window capture was requested 300 ms ago, the display capture waits 550 −
        // 300 = 250 ms; an older request gives 0.
        main.postDelayed(
            {
                if (!acceptRequest(requestGeneration)) return@postDelayed
                // busy is set again only when the delayed capture actually starts.
                busy = true
                captureDisplay(requestGeneration, preserveTranslation)
            },
            delayMs,
        )
    }

    /**
     * Re-checks the request and re-arms the capture timeout, then captures only once
     * prepareForCapture calls back. lastScreenshotAt is stamped at that moment.
     */
    private fun captureDisplay(requestGeneration: Long, preserveTranslation: Boolean) {
        if (!acceptRequest(requestGeneration)) return
        val source = screenshotSource
        if (source == null) {
            fail("Служба снимка экрана недоступна")
            return
        }
        armStageTimeout(requestGeneration, CAPTURE_TIMEOUT_MS, "Android не передал снимок экрана")
        overlay?.prepareForCapture {
            if (!acceptRequest(requestGeneration)) return@prepareForCapture
            lastScreenshotAt = SystemClock.elapsedRealtime()
            source.captureDisplay(
                onCaptured = { captured -> onCaptured(captured, requestGeneration, preserveTranslation) },
                onError = { error ->
                    if (acceptRequest(requestGeneration)) {
                        // The overlay is restored before handleCaptureFailure, which may either
                        // reschedule or fail.
                        if (preserveTranslation) overlay?.restoreTranslationAfterUnchangedCapture()
                        overlay?.restoreBubble()
                        handleCaptureFailure(error, requestGeneration, preserveTranslation)
                    }
                },
            )
        }
    }

    /**
     * This pipeline owns the bitmap. Every exit recycles it, except the two translate actions,
     * which hand it on to translateRegions.
     */
    private fun onCaptured(
        captured: CapturedScreen,
        requestGeneration: Long,
        preserveTranslation: Boolean,
    ) {
        // The timeout is cleared only if it belongs to this request's generation, so a late
        // capture from an old request leaves a newer timeout armed.
        clearStageTimeout(requestGeneration)
        if (!acceptRequest(requestGeneration)) {
            captured.bitmap.recycle()
            return
        }
        // The overlay restore calls run before OCR starts, so the button, and for preserving runs
        // the translation, come back while recognition runs.
        if (preserveTranslation) overlay?.restoreTranslationAfterUnchangedCapture()
        overlay?.restoreBubble()

        val engine = ocrEngine
        if (engine == null) {
            captured.bitmap.recycle()
            fail("Модуль распознавания недоступен")
            return
        }
        RuntimeState.update(RuntimePhase.RECOGNIZING, "Ищем китайский текст…", 0, true)
        armStageTimeout(requestGeneration, OCR_TIMEOUT_MS, "Распознавание заняло слишком много времени")
        engine.recognize(
            bitmap = captured.bitmap,
            onRecognized = { regions ->
                clearStageTimeout(requestGeneration)
                if (!acceptRequest(requestGeneration)) {
                    captured.bitmap.recycle()
                    return@recognize
                }
                // Новый снимок сравнивается с показанным, только если перевод
                // нужно сохранить.
                val newSnapshot = toViewportSnapshot(regions)
                val previousSnapshot = displayedSnapshot
                val translationVisible = previousSnapshot != null && overlay?.isTranslationVisible() == true
                val sameDocument = preserveTranslation &&
                    translationVisible &&
                    previousSnapshot != null &&
                    previousSnapshot.isOverlayEquivalentTo(newSnapshot)
                val action = OverlayRefreshPolicy.decideAfterOcr(
                    translationVisible = translationVisible,
                    sameScreen = sameDocument,
                    currentScreenHasSourceText = regions.isNotEmpty(),
                )

                when (action) {
                    // The text matches what is shown: the translation stays, the run ends, and any
                    // content change queued during the run is replayed.
                    OverlayOcrAction.KEEP_CURRENT -> {
                        captured.bitmap.recycle()
                        busy = false
                        emptyRefreshRetries = 0
                        structuralRefreshInFlight = false
                        overlay?.setBubbleState(BubbleState.RESULT)
                        RuntimeState.update(
                            RuntimePhase.SHOWING,
                            "Перевод закреплён. Текст страницы не изменился",
                            0,
                            true,
                        )
                        schedulePendingContentProbe()
                    }
                    // With MAX_EMPTY_REFRESH_RETRIES = 1, the first such result keeps the
                    // translation and rechecks after EMPTY_CONFIRM_MS. A second result in a row
                    // hides the translation and records the new snapshot.
                    OverlayOcrAction.KEEP_AND_RETRY -> {
                        captured.bitmap.recycle()
                        busy = false
                        structuralRefreshInFlight = false
                        if (emptyRefreshRetries < MAX_EMPTY_REFRESH_RETRIES) {
                            emptyRefreshRetries += 1
                            overlay?.setBubbleState(BubbleState.RESULT)
                            scheduleRefresh(EMPTY_CONFIRM_MS, preserveTranslation = true)
                        } else {
                            emptyRefreshRetries = 0
                            displayedSnapshot = newSnapshot
                            overlay?.hideTranslation(false)
                            overlay?.setBubbleState(BubbleState.ACTIVE)
                            RuntimeState.update(
                                RuntimePhase.READY,
                                "На текущем экране китайский текст не найден",
                                0,
                                true,
                            )
                        }
                    }
                    // The empty snapshot is recorded so later comparisons start from it.
                    OverlayOcrAction.CLEAR_EMPTY -> {
                        captured.bitmap.recycle()
                        busy = false
                        emptyRefreshRetries = 0
                        displayedSnapshot = newSnapshot
                        structuralRefreshInFlight = false
                        overlay?.hideTranslation(false)
                        overlay?.setBubbleState(BubbleState.ACTIVE)
                        RuntimeState.update(
                            RuntimePhase.READY,
                            "На текущем экране китайский текст не найден",
                            0,
                            true,
                        )
                        schedulePendingContentProbe()
                    }
                    // Both translate actions take the same path. busy stays set until
                    // translateRegions finishes or fails.
                    OverlayOcrAction.TRANSLATE_AND_SHOW,
                    OverlayOcrAction.TRANSLATE_AND_SWAP -> {
                        emptyRefreshRetries = 0
                        overlay?.setBubbleState(BubbleState.BUSY)
                        translateRegions(captured, regions, newSnapshot, requestGeneration)
                    }
                }
            },
            onError = { error ->
                clearStageTimeout(requestGeneration)
                captured.bitmap.recycle()
                if (acceptRequest(requestGeneration)) {
                    fail("Не удалось прочитать экран: ${error.message ?: "ошибка OCR"}")
                }
            },
            onPreviewLinesChanged = { previewLines ->
                if (!acceptRequest(requestGeneration)) return@recognize
                overlay?.observeParcelText(
                    visibleLines = previewLines,
                    currentPackage = targetPackage.orEmpty(),
                )
            },
        )
    }

    /**
     * Colors and text bounds are sampled for every region first, because the bitmap is recycled
     * before the asynchronous translation starts. mapToCanvas still works afterwards, since
     * CapturedScreen keeps its own copy of the bitmap size.
     */
    private fun translateRegions(
        captured: CapturedScreen,
        regions: List<OcrRegion>,
        newSnapshot: OcrViewportSnapshot,
        requestGeneration: Long,
    ) {
        // If style sampling throws, the bitmap is recycled and the run ends through fail.
        val styles = try {
            val renderTextBounds = regions.map { it.bounds }
            // Below Android 11 the display metrics size is used in place of the maximum window
            // bounds.
            val windowBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
            } else {
                Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            }
            // Example: bitmap, content bounds, canvas and window all 1080 wide with density 2.75
            // give 1080 × 2.75 / 1080 × 1080 / 1080 = 2.75. A window capture with a 540-pixel
            // bitmap and 540-wide content bounds on a 1080 canvas gives the same value.
            val screenWidthPx = resources.displayMetrics.density.let { density ->
                captured.bitmap.width * density / captured.contentBounds.width().coerceAtLeast(1) *
                    captured.canvasWidth / windowBounds.width().coerceAtLeast(1)
            }
            val screenHeightPx = resources.displayMetrics.density.let { density ->
                captured.bitmap.height * density / captured.contentBounds.height().coerceAtLeast(1) *
                    captured.canvasHeight / windowBounds.height().coerceAtLeast(1)
            }
            // styles has one entry per region, in the same order, so styles[index] below lines up
            // with the regions.
            regions.map { region ->
                ColorSampler.sampleForTranslation(
                    source = captured.bitmap,
                    bounds = region.bounds,
                    allTextBounds = renderTextBounds,
                    sourceLineCount = region.sourceLineCount,
                    screenWidthPx = screenWidthPx,
                    screenHeightPx = screenHeightPx,
                )
            }
        } catch (error: Exception) {
            captured.bitmap.recycle()
            fail("Не удалось подготовить оформление: ${error.message ?: "ошибка изображения"}")
            return
        }

        // Цвета уже извлечены, полноэкранный битмап больше не нужен.
        captured.bitmap.recycle()

        RuntimeState.update(
            RuntimePhase.TRANSLATING,
            "Переводим ${regions.size} блоков на русский…",
            0,
            true,
        )
        armStageTimeout(requestGeneration, TRANSLATION_TIMEOUT_MS, "Перевод занял слишком много времени")
        val model = translator
        if (model == null) {
            fail("Модель перевода недоступна")
            return
        }
        // The translation timeout covers the whole translate call. Rendering happens in
        // onTranslated, where accepted regions are mapped from bitmap pixels to overlay canvas
        // coordinates.
        model.translate(
            regions = regions,
            onTranslated = { translations ->
                clearStageTimeout(requestGeneration)
                if (!acceptRequest(requestGeneration)) return@translate
                if (currentForegroundPackage() != targetPackage) {
                    // The user left the target during translation, so the result is dropped and
                    // the translation hidden without an error, and live mode stays on.
                    busy = false
                    structuralRefreshInFlight = false
                    overlay?.hideTranslation(false)
                    return@translate
                }
                val rendered = mutableListOf<RenderRegion>()
                regions.zip(translations).forEachIndexed { index, (region, rawTranslation) ->
                    val translated = rawTranslation.replace(Regex("\\s+"), " ").trim()
                    // Блок без настоящего русского перевода (пусто, исходный текст,
                    // остались иероглифы или нет кириллицы) не рисуется.
                    val accepted = translated.isNotBlank() &&
                        translated != region.sourceText.trim() &&
                        !ScriptClassifier.containsHan(translated) &&
                        ScriptClassifier.containsCyrillic(translated)
                    // Acceptance is checked on the whitespace-collapsed text; for example, "
                    // Привет\n  мир " becomes "Привет мир".
                    if (accepted) {
                        // The index stays in step with styles because zip keeps region order and
                        // stops at the shorter list, so regions without a translation are skipped.
                        val style = styles[index]
                        // Both the region bounds and the sampled text bounds are converted to
                        // canvas coordinates, and the colors come from the matching style.
                        rendered += RenderRegion(
                            id = region.id,
                            sourceText = region.sourceText,
                            targetText = translated,
                            bounds = captured.mapToCanvas(region.bounds),
                            backgroundColor = style.backgroundColor,
                            textColor = style.foregroundColor,
                            complexBackground = style.complexBackground,
                            sourceLineCount = region.sourceLineCount,
                            textBounds = style.textBounds?.let(captured::mapToCanvas),
                        )
                    }
                }
                busy = false
                if (rendered.isEmpty()) {
                    fail("Русский перевод для этого экрана не получен")
                    return@translate
                }
                overlay?.show(RenderFrame(captured.canvasWidth, captured.canvasHeight, rendered))
                displayedSnapshot = newSnapshot
                emptyRefreshRetries = 0
                structuralRefreshInFlight = false
                RuntimeState.update(
                    RuntimePhase.SHOWING,
                    "Перевод зафиксирован: ${rendered.size} блоков. Листайте страницу",
                    rendered.size,
                    true,
                )
                schedulePendingContentProbe()
            },
            onError = { error ->
                clearStageTimeout(requestGeneration)
                if (acceptRequest(requestGeneration)) {
                    fail("Перевод не выполнен: ${error.message ?: "модель недоступна"}")
                }
            },
        )
    }

    /**
     * A too-short interval counts as a retry, not a failure: the capture is rescheduled after
     * MIN_SCREENSHOT_INTERVAL_MS with the same preserve flag. Every other code ends live mode
     * through fail, with a message chosen for that code.
     */
    private fun handleCaptureFailure(errorCode: Int, requestGeneration: Long, preserveTranslation: Boolean) {
        clearStageTimeout(requestGeneration)
        if (!acceptRequest(requestGeneration)) return
        busy = false
        overlay?.restoreBubble()
        if (errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT) {
            overlay?.setBubbleState(BubbleState.ACTIVE)
            scheduleRefresh(MIN_SCREENSHOT_INTERVAL_MS, preserveTranslation = preserveTranslation)
            return
        }
        val message = when (errorCode) {
            ERROR_TAKE_SCREENSHOT_SECURE_WINDOW_COMPAT ->
                "Этот экран защищён приложением и не разрешает перевод"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS ->
                "Android отключил доступ SLOI. Включите службу снова"
            else -> "Android не смог получить текущий экран (код $errorCode)"
        }
        fail(message)
    }

    /**
     * Replaces any armed timeout. When it fires, it fails only if a run is still busy and the
     * request is still current, so a timeout left over from a finished run does nothing.
     */
    private fun armStageTimeout(requestGeneration: Long, delayMs: Long, message: String) {
        clearStageTimeout()
        val runnable = Runnable {
            if (busy && acceptRequest(requestGeneration)) fail(message)
        }
        stageTimeout = runnable
        stageTimeoutGeneration = requestGeneration
        main.postDelayed(runnable, delayMs)
    }

    /**
     * Given a generation, it clears only a timeout armed by that request; given null, it clears
     * whatever is armed.
     */
    private fun clearStageTimeout(requestGeneration: Long? = null) {
        if (requestGeneration != null && stageTimeoutGeneration != requestGeneration) return
        stageTimeout?.let(main::removeCallbacks)
        stageTimeout = null
        stageTimeoutGeneration = null
    }

    /**
     * Advancing the generation makes every in-flight callback fail acceptRequest. Queued content
     * probes are dropped as well.
     */
    private fun cancelActiveWork() {
        // Возвращаем скрытые на время снимка перевод и кнопку и отменяем текущий запрос.
        overlay?.restoreTranslationAfterUnchangedCapture()
        overlay?.restoreBubble()
        generation += 1L
        busy = false
        contentProbePending = false
        pendingContentDelayMs = Long.MAX_VALUE
        clearStageTimeout()
        cancelScheduledRefresh()
    }

    /**
     * Ends live mode but keeps the session, the model and the overlay, so tapping S starts over
     * through handleBubbleTap. The translation is hidden and the button set to ERROR.
     */
    private fun fail(message: String) {
        generation += 1L
        liveEnabled = false
        targetPackage = null
        targetWindowId = INVALID_WINDOW_ID
        displayedSnapshot = null
        emptyRefreshRetries = 0
        contentProbePending = false
        pendingContentDelayMs = Long.MAX_VALUE
        lastContentProbeAt = 0L
        busy = false
        structuralRefreshInFlight = false
        clearStageTimeout()
        cancelScheduledRefresh()
        overlay?.clearScreenContext()
        overlay?.hideTranslation(false)
        overlay?.setBubbleState(BubbleState.ERROR)
        RuntimeState.update(
            RuntimePhase.ERROR,
            "$message. Нажмите S, чтобы повторить",
            0,
            overlay != null,
        )
        notifyUser(message)
    }

    /**
     * Order matters: fail resets live state while the overlay still exists; shutdownResources then
     * closes everything without publishing STOPPED; the final update replaces fail's message with
     * the bare reason and reports no overlay.
     */
    private fun failFatal(message: String) {
        SloiPreferences.setBuiltInRequested(this, false)
        fail(message)
        // Кнопку S показать не удалось: освобождаем все ресурсы сессии.
        shutdownResources(updateState = false)
        RuntimeState.update(RuntimePhase.ERROR, message, 0, false)
    }

    /**
     * Example: the same text twice within 5 s shows one toast. A different text in between resets
     * the guard, so the first text can show again.
     */
    private fun notifyUser(message: String) {
        val now = SystemClock.elapsedRealtime()
        if (lastToastMessage == message && now - lastToastAt < TOAST_REPEAT_GUARD_MS) return
        lastToastMessage = message
        lastToastAt = now
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Replays a content change that was deferred while busy, using CONTENT_SETTLE_MS when no delay
     * was recorded. The flags are cleared before the call, and requestContentProbe then applies
     * the cooldown.
     */
    private fun schedulePendingContentProbe() {
        if (!contentProbePending || !liveEnabled || destroyed) return
        val delay = pendingContentDelayMs.takeIf { it != Long.MAX_VALUE } ?: CONTENT_SETTLE_MS
        contentProbePending = false
        pendingContentDelayMs = Long.MAX_VALUE
        requestContentProbe(delay)
    }

    private fun contentProbeDelay(event: AccessibilityEvent): Long {
        if (overlay?.isTranslationVisible() != true) return CONTENT_SETTLE_MS
        if (event.contentChangeTypes == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // До Android 14 для изменений без указанного типа ждём дольше.
            return LEGACY_UNDEFINED_CONTENT_SETTLE_MS
        }
        return if (isStructuralContentChange(event)) CONTENT_SETTLE_MS else TEXT_CONTENT_SETTLE_MS
    }

    private fun isStructuralContentChange(event: AccessibilityEvent): Boolean {
        val types = event.contentChangeTypes
        // Структурным считается изменение поддерева и появление или исчезновение панели.
        return types and AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE != 0 ||
            types and AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED != 0 ||
            types and AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED != 0
    }

    /**
     * When the event has a package, the package decides. Otherwise the event's window id must
     * equal targetWindowId, and negative ids never match.
     */
    private fun isTargetWindowChange(event: AccessibilityEvent): Boolean {
        val eventPackage = event.packageName?.toString()
        // События от собственных окон SLOI не считаются сменой окна цели.
        if (eventPackage == packageName) return false
        if (!eventPackage.isNullOrBlank()) return eventPackage == targetPackage
        return event.windowId >= 0 && event.windowId == targetWindowId
    }

    /**
     * Without a package on the event, the current foreground package decides.
     */
    private fun isEventFromTarget(event: AccessibilityEvent, targetPackage: String): Boolean {
        val eventPackage = event.packageName?.toString()
        if (!eventPackage.isNullOrBlank()) return eventPackage == targetPackage
        return currentForegroundPackage() == targetPackage
    }

    /**
     * Passes every scroll field of the event to ScrollRefreshPolicy, using the same pixel
     * threshold that decides whether to follow a scroll.
     */
    private fun isMeaningfulVerticalScroll(event: AccessibilityEvent): Boolean {
        return ScrollRefreshPolicy.isVerticalOrUnknown(
            scrollDeltaX = event.scrollDeltaX,
            scrollDeltaY = event.scrollDeltaY,
            scrollY = event.scrollY,
            maxScrollY = event.maxScrollY,
            fromIndex = event.fromIndex,
            toIndex = event.toIndex,
            itemCount = event.itemCount,
            minVerticalDeltaPx = MIN_VERTICAL_SCROLL_PX,
        )
    }

    /**
     * Runs only once, guarded by receiverRegistered. The receiver is registered as not exported,
     * so broadcasts sent by other apps are not delivered to it.
     */
    private fun registerCommandReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_ENABLE)
            addAction(ACTION_DISABLE)
            addAction(ACTION_REFRESH)
            addAction(ACTION_MODE_CHANGED)
        }
        ContextCompat.registerReceiver(
            this,
            commandReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterCommandReceiver() {
        if (!receiverRegistered) return
        // runCatching ignores an unregister failure, and the flag is reset either way, so a later
        // connect can register again.
        runCatching { unregisterReceiver(commandReceiver) }
        receiverRegistered = false
    }

    companion object {
        /**
         * Action names that the rest of the app broadcasts to control the service.
         */
        const val ACTION_ENABLE = "kz.lormerel.sloi.action.ACCESSIBILITY_ENABLE"
        const val ACTION_DISABLE = "kz.lormerel.sloi.action.ACCESSIBILITY_DISABLE"
        const val ACTION_REFRESH = "kz.lormerel.sloi.action.ACCESSIBILITY_REFRESH"
        const val ACTION_MODE_CHANGED = "kz.lormerel.sloi.action.ACCESSIBILITY_MODE_CHANGED"
        /**
         * Settle delays before a capture: 320 ms after window changes, 430 ms after scrolls, and
         * 650 ms after content changes.
         */
        private const val WINDOW_SETTLE_MS = 320L
        /**
         * Minimum spacing between capture requests. It is also the retry delay when Android
         * reports the interval as too short.
         */
        private const val MIN_SCREENSHOT_INTERVAL_MS = 550L
        private const val SCROLL_SETTLE_MS = 430L
        private const val CONTENT_SETTLE_MS = 650L
        // Пауза перед повторной проверкой пустого результата OCR.
        private const val EMPTY_CONFIRM_MS = 700L
        // Пауза для неструктурного изменения под показанным переводом.
        private const val TEXT_CONTENT_SETTLE_MS = 3_000L
        // Пауза для изменений без указанного типа до Android 14.
        private const val LEGACY_UNDEFINED_CONTENT_SETTLE_MS = 4_500L
        /**
         * Minimum spacing between preserving runs started by content probes.
         */
        private const val CONTENT_PROBE_COOLDOWN_MS = 1_500L
        /**
         * Per-stage timeouts. Each is armed by armStageTimeout and ends the run through fail.
         */
        private const val CAPTURE_TIMEOUT_MS = 10_000L
        private const val OCR_TIMEOUT_MS = 15_000L
        private const val TRANSLATION_TIMEOUT_MS = 45_000L
        private const val TOAST_REPEAT_GUARD_MS = 5_000L
        /**
         * Compared with capture error codes. handleCaptureFailure maps it to the protected-screen
         * message, and a window capture failing with it skips the display retry.
         */
        private const val ERROR_TAKE_SCREENSHOT_SECURE_WINDOW_COMPAT = 6
        /**
         * Means no known window; captureWindow rejects any negative id.
         */
        private const val INVALID_WINDOW_ID = -1
        /**
         * Number of recheck rounds a KEEP_AND_RETRY result gets before the translation is hidden.
         */
        private const val MAX_EMPTY_REFRESH_RETRIES = 1
        private const val MIN_VERTICAL_SCROLL_PX = 2
    }
}
