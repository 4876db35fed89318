/*
 * Runs one foreground screen-capture session that grabs frames, reads their text with an OCR
 * engine, translates the regions on the device and draws the result through an overlay.
 * ACTION_START creates the capture controller and then loads the translation model; bubble taps
 * and notification actions start and stop live translation. A cycle runs capture, recognition,
 * style sampling, translation, an optional re-check against a fresh frame, and commit. Each
 * asynchronous callback checks its generation through acceptRequest, so results of cancelled
 * cycles are dropped. With auto-refresh on, a calibration pass must report CLEAN before frames
 * drive refreshes; otherwise translation runs only on a tap.
 */
package kz.lormerel.sloi.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import kz.lormerel.sloi.InternalUiState
import kz.lormerel.sloi.MainActivity
import kz.lormerel.sloi.R
import kz.lormerel.sloi.capture.CaptureCommitPolicy
import kz.lormerel.sloi.capture.CaptureDiagnosticBudget
import kz.lormerel.sloi.capture.CaptureFrameObservation
import kz.lormerel.sloi.capture.CaptureRefreshPolicy
import kz.lormerel.sloi.capture.FrameFingerprint
import kz.lormerel.sloi.capture.ProjectionCalibration
import kz.lormerel.sloi.capture.ScreenCaptureController
import kz.lormerel.sloi.capture.frameFingerprint
import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion
import kz.lormerel.sloi.ocr.ChineseOcrEngine
import kz.lormerel.sloi.ocr.OcrViewportSnapshot
import kz.lormerel.sloi.ocr.TextAnchor
import kz.lormerel.sloi.overlay.BubbleState
import kz.lormerel.sloi.overlay.OverlayController
import kz.lormerel.sloi.rendering.ColorSampler
import kz.lormerel.sloi.rendering.SampledStyle
import kz.lormerel.sloi.settings.SloiPreferences
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import kz.lormerel.sloi.tracking.parcels.ScreenContextLifecyclePolicy
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory
import kz.lormerel.sloi.translation.OnDeviceTranslator

// Orchestrates one authorized capture session. It owns Android lifecycle calls,
// capture generations, stage timeouts, and overlay state.
class ScreenTranslationService : Service() {
    /**
     * Every delayed task runs through this handler: stage timeouts, scheduled refreshes, the probe
     * settle delay and the visibility pause. onDestroy removes all of its pending callbacks at
     * once.
     */
    private val main = Handler(Looper.getMainLooper())
    private val calibration = ProjectionCalibration()
    private val refreshPolicy = CaptureRefreshPolicy()
    /**
     * Every performance log line first calls tryAcquire on this budget and is skipped when it
     * returns false; resize logs use the separate budget below.
     */
    private val performanceLogBudget = CaptureDiagnosticBudget(80)
    private val parcelLifecycleLogBudget = CaptureDiagnosticBudget(20)

    /**
     * lateinit and set in onCreate. The bubble-tap and overlay-hidden callbacks are wired there,
     * before any intent arrives.
     */
    private lateinit var overlay: OverlayController
    /**
     * Null until a projection has started. Many guards treat null as "no session", so it is
     * assigned only after controller.start() returns, and cleared again in onDestroy.
     */
    private var captureController: ScreenCaptureController? = null
    private lateinit var ocrEngine: ChineseOcrEngine
    private lateinit var translator: OnDeviceTranslator
    private var refreshRunnable: Runnable? = null
    private var visibilityPauseRunnable: Runnable? = null
    /**
     * At most one stage timeout is armed at a time. The paired generation lets a callback clear
     * only the timeout its own request armed.
     */
    private var stageTimeout: Runnable? = null
    private var stageTimeoutGeneration: Long? = null

    /**
     * modelReady is set only from the translator's onReady. modelFailed is set from its onError,
     * so the next tap calls prepareModel again.
     */
    private var modelReady = false
    private var modelFailed = false
    /**
     * True from the start of a capture or calibration until finishCycle or a cancel path resets
     * it. While it is set, scheduled refreshes and automatic refreshes do not start new cycles.
     */
    private var busy = false
    private var calibrating = false
    private var liveEnabled = false
    /**
     * When true, onDestroy keeps the current phase and detail instead of overwriting them with a
     * plain STOPPED message, so a fatal error or a projection stop stays visible.
     */
    private var preserveTerminalState = false
    private var destroyed = false
    /**
     * Set by useManualCapture when calibration ended for a reason that may be transient, such as a
     * timeout or a capture error. The next startLiveTranslation then resets capture safety so
     * calibration is tried again.
     */
    private var retryCalibrationOnNextStart = false
    /**
     * Bumped for each new cycle and by every cancel path. acceptRequest compares a request's copy
     * with this value, so any callback from an older cycle is ignored.
     */
    private var generation = 0L
    /**
     * Bumped by resetCaptureSafety. Calibration callbacks carry the epoch they started in and stop
     * once it no longer matches.
     */
    private var captureSafetyEpoch = 0L
    /**
     * Highest frame timestamp seen by onFrameObserved or by a clean calibration frame. Automatic
     * captures and validations ask for frames no older than this.
     */
    private var latestFrameTimestampNanos = 0L
    /**
     * Together with lastToastAt, used by notifyUser to suppress a repeat of the same text within
     * TOAST_REPEAT_GUARD_MS.
     */
    private var lastToastMessage: String? = null
    private var lastToastAt = 0L
    /**
     * Why calibration did not yield automatic mode. resultDetail prefixes it only when the
     * auto-refresh preference is on.
     */
    private var manualReason: String =
        "Автообновление ещё не проверено"
    // The last committed OCR result; new captures are compared with it.
    private var displayedSnapshot: OcrViewportSnapshot? = null
    /**
     * Anchors of the regions behind displayedSnapshot. processRecognizedFrame compares new OCR
     * output with them to decide whether the page is unchanged.
     */
    private var displayedAnchors: List<TextAnchor> = emptyList()
    /**
     * Either 0 or 1: counts how many empty OCR results have been seen in a row while a translation
     * was visible, so one empty result gets a confirming retry.
     */
    private var emptyRefreshCount = 0
    /**
     * Last visibility reported by the capture controller. While false, acceptRequest rejects
     * results and no refresh or capture proceeds.
     */
    private var capturedContentVisible = true

    override fun onCreate() {
        super.onCreate()
        // Reset explicitly because every callback and posted task checks this flag before touching
        // state.
        destroyed = false
        createNotificationChannel()
        ocrEngine = ChineseOcrEngine()
        translator = OnDeviceTranslator()
        // The overlay's hidden callback goes through stopLiveTranslation, so removing the overlay
        // has the same effect as a stop tap.
        overlay = OverlayController(this,
            onTapped = ::handleBubbleTap,
            onOverlayHidden = {
                stopLiveTranslation(
                    "Перевод убран. Нажмите S, чтобы перевести экран снова",
                )
            },
        )
        // internalUiListener is a property initialised when the service object is built, so it is
        // ready here even though it is declared further down. The same instance must be passed to
        // removeListener in onDestroy.
        InternalUiState.addListener(internalUiListener)
    }

    /**
     * Toggles translation: while live or busy a tap stops it, otherwise it starts. Taps are
     * ignored while SLOI's own UI is showing, so that UI is never captured.
     */
    private fun handleBubbleTap() {
        if (InternalUiState.visible) return
        if (liveEnabled || busy) {
            stopLiveTranslation()
            notifyUser(
                "Перевод убран. Нажмите S ещё раз, чтобы перевести экран",
            )
        } else {
            startLiveTranslation()
        }
    }

    /**
     * Every command returns START_NOT_STICKY, so Android does not recreate the service on its own
     * after killing it. A new session needs a fresh ACTION_START that carries the projection
     * grant.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            ACTION_TRANSLATE -> handleBubbleTap()
            ACTION_START -> startProjectionSession(intent)
            ACTION_HIDE -> stopLiveTranslation()
            // Cancels all work and resets calibration, so the next cycle decides again between
            // calibration and manual capture under the current preference. The loop restarts at
            // once only if translation was live and the captured app is in view.
            ACTION_REFRESH_MODE -> {
                val wasLive = liveEnabled
                cancelScheduledRefresh()
                cancelActiveWork()
                resetCaptureSafety()
                if (wasLive && capturedContentVisible && !InternalUiState.visible) {
                    scheduleRefresh(0L)
                }
            }

            // Clears preserveTerminalState so onDestroy writes the plain stopped state, even after
            // an earlier fatal error set it.
            ACTION_STOP -> {
                preserveTerminalState = false
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Needs a running projection and SLOI's UI to be hidden. Without a ready model it only shows a
     * wait message, and it reloads the model if the last load failed.
     */
    private fun startLiveTranslation() {
        if (destroyed || captureController == null || InternalUiState.visible) return
        if (!modelReady) {
            // After a failed load the translator is back to NOT_READY: this tap asks for the model
            // again.
            if (modelFailed) prepareModel()
            notifyUser(
                "Подождите: подготавливается языковая модель",
            )
            return
        }
        // A call while already live does nothing, so repeated start requests do not reset a
        // running loop.
        if (!liveEnabled) {
            if (retryCalibrationOnNextStart) {
                resetCaptureSafety()
                retryCalibrationOnNextStart = false
            }
            liveEnabled = true
            // A new start discards the refresh history and the displayed snapshot, so the first
            // capture is compared with nothing and is always translated in full.
            refreshPolicy.reset()
            emptyRefreshCount = 0
            displayedSnapshot = null
            displayedAnchors = emptyList()
            cancelScheduledRefresh()
            overlay.hideTranslation(restoreBubble = false)
            overlay.setBubbleState(BubbleState.ACTIVE)
            RuntimeState.update(
                RuntimePhase.READY,
                "Получаем перевод. Повторное нажатие S остановит его",
                0,
                sessionActive = true,
            )
            notifyUser(
                "Нажмите S снова, чтобы убрать готовый перевод",
            )
            // If the captured app is not in view, no capture starts now. The visibility callback
            // schedules the first refresh when the app returns, and the pause task runs if it
            // stays hidden.
            if (!capturedContentVisible) {
                RuntimeState.update(
                    RuntimePhase.READY,
                    "Вернитесь к выбранному приложению — перевод начнётся автоматически",
                    0,
                    sessionActive = true,
                )
                scheduleVisibilityPause()
                return
            }
            translateCurrentScreen()
        }
    }

    /**
     * Ends live translation but keeps the projection and the overlay button, so a later tap can
     * start again. The runtime state is updated only while a session still exists.
     */
    private fun stopLiveTranslation(
        detail: String =
            "Перевод убран. Нажмите S, чтобы перевести экран снова",
    ) {
        liveEnabled = false
        Log.i(LOG_TAG, "translation stopped")
        // Frame observation is switched off first, so no automatic refresh can be scheduled from a
        // frame that arrives during the teardown below.
        captureController?.setFrameObservationEnabled(false)
        refreshPolicy.reset()
        displayedSnapshot = null
        displayedAnchors = emptyList()
        cancelScheduledRefresh()
        cancelVisibilityPause()
        cancelActiveWork()
        overlay.clearScreenContext()
        overlay.hideTranslation()
        overlay.setBubbleState(BubbleState.READY)
        if (!destroyed && captureController != null) {
            RuntimeState.update(
                RuntimePhase.READY,
                detail,
                0,
                sessionActive = true,
            )
        }
    }

    private fun startProjectionSession(intent: Intent) {
        // The foreground service, with the media-projection type, is started before the projection
        // controller is created. Android requires such a service for screen capture.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )
        // Without the overlay button the session cannot start.
        if (!overlay.attach()) {
            val error = overlay.attachError
                ?: ("Нет разрешения показывать кнопку S " +
                    "поверх приложений")
            failFatal(error)
            return
        }
        // A repeated ACTION_START while a controller exists stops here. It still re-runs
        // startForeground and overlay.attach but keeps the existing projection.
        if (captureController != null) return
        // Int.MIN_VALUE serves as the "extra missing" marker. Together with a null data intent, it
        // means no usable grant was passed.
        val resultCode = intent.getIntExtra(
            EXTRA_RESULT_CODE,
            Int.MIN_VALUE,
        )
        val resultData = parcelableIntentExtra(intent, EXTRA_RESULT_DATA)
        if (resultCode == Int.MIN_VALUE || resultData == null) {
            failFatal("Android не передал разрешение на захват экрана")
            return
        }
        // modelReady becomes true only in the translator's onReady. Until then a tap shows a wait
        // message, and after a failed load asks for the model again.
        modelReady = false
        overlay.setBubbleState(BubbleState.BUSY)
        // Each controller callback checks destroyed first, because the projection can report
        // events while onDestroy is already tearing things down.
        val controller = ScreenCaptureController(
            context = this,
            resultCode = resultCode,
            resultData = resultData,
            onStopped = {
                if (!destroyed) {
                    Log.i(LOG_TAG, "projection stopped")
                    liveEnabled = false
                    cancelScheduledRefresh()
                    cancelVisibilityPause()
                    cancelActiveWork()
                    preserveTerminalState = true
                    RuntimeState.update(
                        RuntimePhase.STOPPED,
                        "Доступ к экрану завершён",
                        0,
                        sessionActive = false,
                    )
                    stopSelf()
                }
            },
            onProjectionError = { error ->
                if (!destroyed) {
                    failFatal(
                        "Android остановил захват экрана: " +
                            (error.message ?: "ошибка устройства") +
                            ". Запустите SLOI снова",
                    )
                }
            },
            onProjectionSizeChanged = { width, height ->
                if (!destroyed) {
                    val internalUiVisible = InternalUiState.visible
                    // Whether screen-context memory is cleared is decided by the policy from
                    // internal UI visibility alone; the overlay is hidden either way.
                    val clearScreenContext =
                        ScreenContextLifecyclePolicy.shouldClearForResize(
                            internalUiVisible,
                        )
                    if (parcelLifecycleLogBudget.tryAcquire()) {
                        Log.i(
                            LOG_TAG,
                            "projection resized " +
                                "${width}x$height internal=$internalUiVisible " +
                                "parcelClear=$clearScreenContext " +
                                "candidates=" +
                                "${ScreenDraftMemory.snapshot().candidates.size}",
                        )
                    }
                    cancelScheduledRefresh()
                    cancelActiveWork()
                    resetCaptureSafety()
                    displayedSnapshot = null
                    displayedAnchors = emptyList()
                    if (clearScreenContext) {
                        overlay.clearScreenContext()
                    }
                    overlay.hideTranslation(restoreBubble = false)
                    if (liveEnabled && modelReady && !InternalUiState.visible && capturedContentVisible) {
                        overlay.setBubbleState(BubbleState.ACTIVE)
                        scheduleRefresh(RESIZE_SETTLE_MS)
                    }
                }
            },
            onExternalContentVisibilityChanged = { visible ->
                if (!destroyed) {
                    Log.i(
                        LOG_TAG,
                        "projection visible=$visible",
                    )
                    cancelScheduledRefresh()
                    cancelActiveWork()
                    resetCaptureSafety()
                    capturedContentVisible = visible
                    if (visible) {
                        cancelVisibilityPause()
                        if (liveEnabled && modelReady && !InternalUiState.visible) {
                            scheduleRefresh(VISIBILITY_SETTLE_MS)
                        }
                    } else if (liveEnabled) {
                        // The captured app is hidden: drop the translation and
                        // pause after a short debounce.
                        cancelScheduledRefresh()
                        cancelActiveWork()
                        if (!InternalUiState.visible) {
                            overlay.clearScreenContext()
                            overlay.hideTranslation(restoreBubble = false)
                            scheduleVisibilityPause()
                        }
                    }
                }
            },
            onTimedFrame = ::onFrameObserved,
        )
        try {
            controller.start()
            // Assigned only after start() succeeds. On an exception the controller is closed, the
            // field stays null and failFatal ends the session.
            captureController = controller
            RuntimeState.update(
                RuntimePhase.PREPARING,
                "Подключаем экран и языковую модель…",
                0,
                sessionActive = true,
            )
        } catch (error: Exception) {
            controller.close()
            failFatal(
                "Не удалось начать захват: " +
                    (error.message ?: "неизвестная ошибка"),
            )
            return
        }
        // The translation model is prepared after capture has started.
        prepareModel()
    }

    /**
     * Clears modelFailed before each attempt. onReady marks the model ready only while a capture
     * session exists; if a cycle is busy, it leaves the bubble and the state alone. onError sets
     * modelFailed and goes through fail, which ends live translation.
     */
    private fun prepareModel() {
        modelFailed = false
        translator.prepare(
            onReady = {
                if (!destroyed && captureController != null) {
                    modelReady = true
                    if (!busy) {
                        overlay.setBubbleState(BubbleState.READY)
                        RuntimeState.update(
                            RuntimePhase.READY,
                            "Готово. Откройте выбранное приложение и нажмите S",
                            0,
                            sessionActive = true,
                        )
                        Toast.makeText(
                            applicationContext,
                            "S можно перетаскивать. Первое нажатие — перевести, следующее — убрать",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            },
            onError = { error ->
                if (!destroyed) {
                    modelFailed = true
                    fail(
                        "Не удалось загрузить модель перевода: " +
                            (error.message ?: "проверьте интернет"),
                    )
                }
            },
        )
    }

    /**
     * Raising the epoch invalidates calibration callbacks already in flight. Calibration, the
     * refresh policy and frame observation return to their starting state, so the next cycle with
     * auto-refresh on may calibrate again.
     */
    private fun resetCaptureSafety() {
        captureSafetyEpoch += 1
        calibration.reset()
        calibrating = false
        latestFrameTimestampNanos = 0L
        refreshPolicy.reset()
        captureController?.setFrameObservationEnabled(false)
        overlay.setCaptureProbeVisible(false)
        Log.i(LOG_TAG, "calibration unknown")
    }

    /**
     * Automatic, frame-driven refresh needs both the user preference and a CLEAN calibration. Any
     * other calibration result means capture by tap.
     */
    private fun isAutomaticCapture(): Boolean =
        SloiPreferences.autoRefresh(this) &&
            calibration.result == ProjectionCalibration.Result.CLEAN

    /**
     * Checks that the capture does not contain SLOI's own overlay. It shows a probe marker, waits
     * PROBE_DRAW_SETTLE_MS, then asks for frames newer than that moment and feeds each one to the
     * calibration. Below Android 14 (UPSIDE_DOWN_CAKE) it goes straight to manual capture.
     */
    private fun beginCaptureCalibration() {
        if (!liveEnabled || busy || destroyed || InternalUiState.visible ||
            !capturedContentVisible
        ) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            useManualCapture(
                "На этой версии Android чистый захват " +
                    "одного приложения не проверяется",
            )
            return
        }
        // Takes its own generation and remembers the epoch, so a cancel or a safety reset during
        // the delay below makes the posted task return at once.
        busy = true
        calibrating = true
        generation += 1
        val requestGeneration = generation
        val epoch = captureSafetyEpoch
        captureController?.setFrameObservationEnabled(false)
        overlay.setBubbleState(BubbleState.BUSY)
        overlay.setCaptureProbeVisible(true)
        RuntimeState.update(
            RuntimePhase.CAPTURING,
            "Проверяем, что захват не видит слой перевода…",
            sessionActive = true,
        )
        // Let the probe draw before the first calibration frame is requested.
        main.postDelayed({
            if (!acceptRequest(requestGeneration) || !calibrating ||
                epoch != captureSafetyEpoch
            ) {
                return@postDelayed
            }
            // If the overlay says the probe is not showing, nothing can be proven. Manual mode is
            // used, with a retry on the next start.
            if (!overlay.isCaptureProbeVisible()) {
                useManualCapture(
                    "Android не подтвердил видимость проверочного маркера",
                    retryOnNextStart = true,
                )
                return@postDelayed
            }
            val firstWindowNanos = System.nanoTime()
            calibration.begin(epoch, firstWindowNanos)
            // The +1 ns makes the first accepted frame strictly newer than the probe check. For
            // example, with firstWindowNanos 1_000_000 the controller needs a timestamp of at
            // least 1_000_001.
            requestCalibrationFrame(
                requestGeneration,
                epoch,
                firstWindowNanos + 1L,
            )
        }, PROBE_DRAW_SETTLE_MS)
    }

    /**
     * Asks for one calibration frame and recurses while the result is WAITING. Each step re-arms a
     * CALIBRATION_TIMEOUT_MS timeout that switches to manual capture instead of failing. Each
     * callback checks generation, calibrating and epoch before doing anything.
     */
    private fun requestCalibrationFrame(
        requestGeneration: Long,
        epoch: Long,
        minimumTimestampNanos: Long,
    ) {
        if (!acceptRequest(requestGeneration) || !calibrating ||
            epoch != captureSafetyEpoch
        ) {
            return
        }
        armStageTimeout(
            requestGeneration,
            CALIBRATION_TIMEOUT_MS,
            "Не получены свежие кадры для проверки",
            manualOnTimeout = true,
        )
        captureController?.requestFrame(
            minimumTimestampNanos = minimumTimestampNanos,
            onFrame = { captured ->
                val bitmap = captured.bitmap
                if (!acceptRequest(requestGeneration) || !calibrating ||
                    epoch != captureSafetyEpoch
                ) {
                    // A stale frame's bitmap is still recycled here, because this callback
                    // receives the bitmap and nothing else will free it.
                    bitmap.recycle()
                    return@requestFrame
                }
                clearStageTimeout(requestGeneration)
                if (!overlay.isCaptureGeometrySupported(
                        bitmap.width,
                        bitmap.height,
                    )
                ) {
                    bitmap.recycle()
                    fail(UNSUPPORTED_GEOMETRY_MESSAGE)
                    return@requestFrame
                }
                val frameSize = "${bitmap.width}x${bitmap.height}"
                val result = runCatching {
                    // Rejects a frame stamped more than MAX_TIMESTAMP_FUTURE_NS (50 ms) ahead of
                    // now. The thrown exception, like any exception from record, makes result
                    // null, and the else branch then falls back to manual capture.
                    require(
                        captured.timestampNanos <=
                            System.nanoTime() + MAX_TIMESTAMP_FUTURE_NS,
                    )
                    val probeVisible = overlay.isCaptureProbeVisible()
                    // The probe's visibility is read again at frame time. Whether the bitmap
                    // contains the probe and whether it is nearly uniform are both computed before
                    // the bitmap is recycled below.
                    calibration.record(
                        epoch,
                        captured.timestampNanos,
                        probeVisible,
                        overlay.captureContainsProbe(bitmap),
                        bitmap.frameFingerprint().isNearlyUniform(),
                        true,
                    )
                }.getOrNull()
                bitmap.recycle()
                when (result) {
                    // Requests the next frame strictly after this one. For example, a frame at
                    // 5_000_000 ns leads to a minimum of 5_000_001, so the same frame is never
                    // counted twice.
                    ProjectionCalibration.Result.WAITING ->
                        requestCalibrationFrame(
                            requestGeneration,
                            epoch,
                            captured.timestampNanos + 1L,
                        )
                    // Automatic mode becomes active: frame observation starts, and the first
                    // translation waits PROBE_HIDE_SETTLE_MS so the probe hidden here is gone from
                    // the screen.
                    ProjectionCalibration.Result.CLEAN -> {
                        Log.i(
                            LOG_TAG,
                            "calibration clean $frameSize",
                        )
                        calibrating = false
                        busy = false
                        latestFrameTimestampNanos = captured.timestampNanos
                        overlay.setCaptureProbeVisible(false)
                        captureController?.setFrameObservationEnabled(true)
                        RuntimeState.update(
                            RuntimePhase.READY,
                            "Чистый захват подтверждён. " +
                                "Автоперевод после прокрутки включён",
                            sessionActive = true,
                        )
                        scheduleRefresh(PROBE_HIDE_SETTLE_MS)
                    }
                    else -> {
                        Log.i(
                            LOG_TAG,
                            "calibration not clean $frameSize",
                        )
                        useManualCapture(
                            "Чистый захват не подтверждён: " +
                                "экран может содержать слой SLOI",
                        )
                    }
                }
            },
            onError = { error ->
                if (!acceptRequest(requestGeneration) || !calibrating ||
                    epoch != captureSafetyEpoch
                ) {
                    return@requestFrame
                }
                useManualCapture(
                    "Android не позволил проверить чистый захват",
                    retryOnNextStart = true,
                )
            },
        )
    }

    /**
     * Ends calibration and switches to capture by tap. The generation bump discards in-flight
     * calibration callbacks. calibration.fail() records the outcome; translateCurrentScreen
     * recalibrates only while the result is UNKNOWN. If translation is live and visible, a manual
     * cycle follows PROBE_HIDE_SETTLE_MS later.
     */
    private fun useManualCapture(
        reason: String,
        retryOnNextStart: Boolean = false,
    ) {
        Log.i(LOG_TAG, "calibration manual")
        clearStageTimeout()
        captureController?.cancelPendingFrame()
        captureController?.setFrameObservationEnabled(false)
        generation += 1
        busy = false
        calibrating = false
        calibration.fail()
        refreshPolicy.reset()
        manualReason = reason
        retryCalibrationOnNextStart = retryOnNextStart
        overlay.setCaptureProbeVisible(false)
        overlay.restoreBubble()
        if (liveEnabled && !destroyed && capturedContentVisible && !InternalUiState.visible) {
            RuntimeState.update(
                RuntimePhase.READY,
                "$reason. Используется перевод по нажатию",
                sessionActive = true,
            )
            scheduleRefresh(PROBE_HIDE_SETTLE_MS)
        }
    }

    /**
     * Runs for each observed frame in automatic mode only. An unsupported frame size ends live
     * translation. Otherwise the newest timestamp is kept, the frame is reported to the refresh
     * policy, and a refresh may be scheduled.
     */
    private fun onFrameObserved(observation: CaptureFrameObservation) {
        if (!isAutomaticCapture() || !liveEnabled || destroyed ||
            InternalUiState.visible || !capturedContentVisible
        ) return
        if (!overlay.isCaptureGeometrySupported(
                observation.fingerprint.width,
                observation.fingerprint.height,
            )
        ) {
            fail(UNSUPPORTED_GEOMETRY_MESSAGE)
            return
        }
        // maxOf keeps the value from moving backwards when observations arrive out of order.
        latestFrameTimestampNanos = maxOf(
            latestFrameTimestampNanos,
            observation.timestampNanos,
        )
        refreshPolicy.observe(
            fingerprint = observation.fingerprint,
            timestampNanos = observation.timestampNanos,
            nowMs = observation.observedAtMillis,
        )
        scheduleAutomaticRefresh()
    }

    /**
     * Turns the policy's due time (elapsedRealtime ms) into a delay. For example, due at 10_500
     * with now at 10_200 gives 300 ms; if now is already 10_600 the delay is clamped to 0. A null
     * due time schedules nothing.
     */
    private fun scheduleAutomaticRefresh() {
        if (!isAutomaticCapture() || busy || !liveEnabled || destroyed || !capturedContentVisible ||
            InternalUiState.visible
        ) return
        val dueAt = refreshPolicy.dueAtMs() ?: return
        scheduleRefresh((dueAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    }

    /**
     * Ends a cycle. Frame observation stays on only while automatic capture is active and the
     * captured app is in view with SLOI's UI hidden; then any refresh that is already due is
     * scheduled.
     */
    private fun finishCycle() {
        busy = false
        captureController?.setFrameObservationEnabled(
            isAutomaticCapture() && liveEnabled && capturedContentVisible && !InternalUiState.visible,
        )
        scheduleAutomaticRefresh()
    }

    /**
     * Builds the status text for a shown result. In manual mode it names manualReason only when
     * auto-refresh is on, since only then did calibration have a say.
     */
    private fun resultDetail(blocks: Int): String =
        if (isAutomaticCapture()) {
            "Переведено блоков: $blocks. Листайте страницу — перевод обновляется автоматически. S — остановить"
        } else {
            (if (SloiPreferences.autoRefresh(this)) "$manualReason. " else "") +
                "Перевод по нажатию. После прокрутки уберите перевод кнопкой S и нажмите S ещё раз"
        }

    /**
     * Starts one capture cycle if every gate passes. With auto-refresh on and calibration still
     * UNKNOWN, it calibrates instead and returns; the clean result later schedules the refresh
     * that brings it back here.
     */
    private fun translateCurrentScreen() {
        val controller = captureController ?: return
        if (!liveEnabled || destroyed || busy || InternalUiState.visible ||
            !capturedContentVisible || !modelReady
        ) return
        if (SloiPreferences.autoRefresh(this) &&
            calibration.result == ProjectionCalibration.Result.UNKNOWN
        ) {
            beginCaptureCalibration()
            return
        }
        cancelScheduledRefresh()
        busy = true
        generation += 1
        val requestGeneration = generation
        RuntimeState.update(RuntimePhase.CAPTURING, "Получаем чистый кадр…")
        overlay.setBubbleState(BubbleState.BUSY)
        // Read once, so the capture lambda and frame callback keep the mode that was in force when
        // the cycle began.
        val automatic = calibration.result ==
            ProjectionCalibration.Result.CLEAN
        if (automatic) {
            // Automatic mode keeps observing frames while this one is processed.
            controller.setFrameObservationEnabled(isAutomaticCapture())
        }
        // The generation is checked again when the lambda runs, because in manual mode the overlay
        // may run it later, after a cancel.
        val startCapture = {
            if (acceptRequest(requestGeneration)) {
                // Automatic mode asks for a frame at least as new as the last observed one (at
                // least 1 ns, so 0 is never passed). Manual mode asks for a frame newer than now
                // and may accept a cached frame if none arrives.
                val captureTimestamp = if (automatic) {
                    latestFrameTimestampNanos.coerceAtLeast(1L)
                } else System.nanoTime()
                armStageTimeout(
                    requestGeneration,
                    CAPTURE_TIMEOUT_MS,
                    "Android не передал кадр",
                )
                controller.requestFrame(
                    minimumTimestampNanos = captureTimestamp,
                    allowCachedFallback = !automatic,
                    onFrame = { captured ->
                        val bitmap = captured.bitmap
                        clearStageTimeout(requestGeneration)
                        if (!acceptRequest(requestGeneration)) {
                            bitmap.recycle()
                            return@requestFrame
                        }
                        overlay.restoreBubble()
                        if (!overlay.isCaptureGeometrySupported(
                                bitmap.width,
                                bitmap.height,
                            )
                        ) {
                            bitmap.recycle()
                            fail(UNSUPPORTED_GEOMETRY_MESSAGE)
                            return@requestFrame
                        }
                        val fingerprint = bitmap.frameFingerprint()
                        refreshPolicy.markCaptured(
                            fingerprint = fingerprint,
                            timestampNanos = captured.timestampNanos,
                        )
                        // Restore the previous translation when the capture is unchanged.
                        val textWasRestored =
                            if (capturedContentVisible) {
                                overlay.restoreTranslationAfterUnchangedCapture()
                            } else false
                        overlay.setBubbleState(BubbleState.BUSY)
                        recognizeAndTranslate(
                            bitmap,
                            fingerprint,
                            textWasRestored,
                            requestGeneration,
                        )
                    },
                    onError = { error ->
                        clearStageTimeout(requestGeneration)
                        if (acceptRequest(requestGeneration)) {
                            recoverCycle(
                                "Не удалось получить экран: " +
                                    (error.message ?: "ошибка Android"),
                            )
                        }
                    },
                )
            }
        }
        // Manual capture lets the overlay prepare first; automatic capture starts at once.
        if (automatic) startCapture() else overlay.prepareForCapture(startCapture)
    }

    /**
     * Runs OCR on the captured bitmap under OCR_TIMEOUT_MS. On success the bitmap passes to
     * processRecognizedFrame, which then owns it; on error or a stale generation it is recycled
     * here.
     */
    private fun recognizeAndTranslate(
        originalBitmap: Bitmap,
        fingerprint: FrameFingerprint,
        textWasRestored: Boolean,
        requestGeneration: Long,
    ) {
        val ocrStartedAt = SystemClock.elapsedRealtime()
        RuntimeState.update(
            RuntimePhase.RECOGNIZING,
            "Ищем китайский текст…",
        )
        armStageTimeout(
            requestGeneration,
            OCR_TIMEOUT_MS,
            "Распознавание заняло слишком много времени. Попробуйте ещё раз",
        )
        ocrEngine.recognize(
            bitmap = originalBitmap,
            onSuccess = { regions ->
                clearStageTimeout(requestGeneration)
                if (!acceptRequest(requestGeneration)) {
                    originalBitmap.recycle()
                    return@recognize
                }
                logPerformance(
                    stage = "ocr",
                    requestGeneration = requestGeneration,
                    startedAt = ocrStartedAt,
                    regions = regions.size,
                )
                processRecognizedFrame(
                    originalBitmap = originalBitmap,
                    fingerprint = fingerprint,
                    regions = regions,
                    textWasRestored = textWasRestored,
                    requestGeneration = requestGeneration,
                )
            },
            onError = { error ->
                clearStageTimeout(requestGeneration)
                originalBitmap.recycle()
                if (acceptRequest(requestGeneration)) {
                    recoverCycle(
                        "OCR не смог прочитать экран: " +
                            (error.message ?: "ошибка модели"))
                }
            },
            onAllText = { sourceLines ->
                // Pass the recognized source lines to the overlay.
                if (acceptRequest(requestGeneration)) {
                    overlay.observeParcelText(sourceLines, "")
                }
            },
        )
    }

    /**
     * Picks one of three outcomes: unchanged text keeps the current translation, an empty result
     * is confirmed once and then clears the overlay, and anything else goes to translation. Every
     * path either recycles the bitmap or passes it on to translateRegions.
     */
    private fun processRecognizedFrame(
        originalBitmap: Bitmap,
        fingerprint: FrameFingerprint,
        regions: List<OcrRegion>,
        textWasRestored: Boolean,
        requestGeneration: Long,
    ) {
        val snapshot = regions.toViewportSnapshot()
        val displayed = displayedSnapshot
        val sameDisplayedAnchors = displayed != null &&
            CaptureCommitPolicy.matches(
                captured = displayedAnchors,
                latest = regions.toTextAnchors(),
            )
        // The text matches what is displayed. The translation is kept, unless it is hidden and the
        // overlay cannot restore it; then the code falls through to a full translation.
        if (sameDisplayedAnchors && capturedContentVisible) {
            val repairNeeded = !textWasRestored && !overlay.isTranslationVisible()
            if (!repairNeeded || overlay.restoreTranslationAfterUnchangedCapture()) {
                // Same text as the displayed page: keep the existing translation.
                originalBitmap.recycle()
                emptyRefreshCount = 0
                overlay.setBubbleState(BubbleState.RESULT)
                RuntimeState.update(
                    RuntimePhase.SHOWING,
                    resultDetail(regions.size),
                    sessionActive = true,
                )
                finishCycle()
                return
            }
        }
        // In automatic mode, an empty result over a visible translation on a non-uniform frame is
        // retried once after EMPTY_CONFIRM_MS. A second empty result in a row (count 1) clears the
        // overlay.
        if (regions.isEmpty()) {
            val pageVisuallyChanged = isAutomaticCapture() && displayed != null &&
                overlay.isTranslationVisible() &&
                !fingerprint.isNearlyUniform()
            val shouldRetry = pageVisuallyChanged && emptyRefreshCount == 0
            originalBitmap.recycle()
            if (shouldRetry) {
                // Confirm an empty result once before clearing a visible translation.
                emptyRefreshCount = 1
                finishCycle()
                scheduleRefresh(EMPTY_CONFIRM_MS)
                return
            }
            displayedSnapshot = null
            displayedAnchors = emptyList()
            emptyRefreshCount = 0
            overlay.clearTranslatedContext()
            overlay.hideTranslation()
            overlay.setBubbleState(BubbleState.ACTIVE)
            // A nearly uniform frame is reported as blank or protected content. Otherwise the hint
            // depends on whether later refreshes will happen on their own.
            val detail = if (fingerprint.isNearlyUniform()) {
                "Экран пустой или защищён приложением. " +
                    "Защищённое содержимое не переводится"
            } else if (isAutomaticCapture()) {
                "Китайский текст пока не найден. После изменения страницы поиск продолжится"
            } else {
                "Китайский текст не найден. После прокрутки " +
                    "нажмите S дважды для нового перевода"
            }
            RuntimeState.update(
                RuntimePhase.READY,
                detail,
                0,
                sessionActive = true,
            )
            notifyUser(detail)
            finishCycle()
            return
        }
        emptyRefreshCount = 0
        translateRegions(originalBitmap, snapshot, regions, requestGeneration)
    }

    /**
     * Samples styles, recycles the bitmap in every case, then translates under
     * TRANSLATION_TIMEOUT_MS. The width and height are read before recycling because buildFrame
     * needs them later.
     */
    private fun translateRegions(
        originalBitmap: Bitmap,
        snapshot: OcrViewportSnapshot,
        regions: List<OcrRegion>,
        requestGeneration: Long,
    ) {
        val captureWidth = originalBitmap.width
        val captureHeight = originalBitmap.height
        val styleStartedAt = SystemClock.elapsedRealtime()
        val styles = try {
            sampleStyles(originalBitmap, regions)
        } catch (error: Exception) {
            recoverCycle(
                "Не удалось подготовить оформление перевода: " +
                    (error.message ?: "ошибка изображения"),
            )
            return
        } finally {
            originalBitmap.recycle()
        }
        logPerformance(
            stage = "style",
            requestGeneration = requestGeneration,
            startedAt = styleStartedAt,
            regions = regions.size,
        )
        val translationStartedAt = SystemClock.elapsedRealtime()
        RuntimeState.update(
            RuntimePhase.TRANSLATING,
            "Переводим ${regions.size} блоков на устройстве…",
        )
        armStageTimeout(
            requestGeneration,
            TRANSLATION_TIMEOUT_MS,
            "Перевод занял слишком много времени. Попробуйте ещё раз",
        )
        translator.translate(
            regions = regions,
            onSuccess = { translations ->
                clearStageTimeout(requestGeneration)
                if (!acceptRequest(requestGeneration)) return@translate
                logPerformance(
                    stage = "translate",
                    requestGeneration = requestGeneration,
                    startedAt = translationStartedAt,
                    regions = regions.size,
                )
                if (translations.size != regions.size) {
                    recoverCycle(
                        "Модель вернула неполный результат. " +
                            "Нажмите S, чтобы повторить перевод",
                    )
                    return@translate
                }
                val preparedFrame = buildFrame(
                    sourceWidth = captureWidth,
                    sourceHeight = captureHeight,
                    source = regions,
                    translations = translations,
                    styles = styles,
                )
                if (CaptureCommitPolicy.needsValidation(
                        isAutomaticCapture(),
                        refreshPolicy.hasPendingChanges(),
                    )
                ) {
                    validateBeforeCommit(
                        preparedFrame = preparedFrame,
                        preparedSnapshot = snapshot,
                        preparedRegions = regions,
                        preparedTranslations = translations,
                        requestGeneration = requestGeneration,
                    )
                } else {
                    commitTranslatedFrame(
                        frame = preparedFrame,
                        snapshot = snapshot,
                        regions = regions,
                        requestGeneration = requestGeneration,
                    )
                }
            },
            onError = { error ->
                clearStageTimeout(requestGeneration)
                if (acceptRequest(requestGeneration)) {
                    recoverCycle(
                        "Перевод не выполнен: " +
                            (error.message ?: "модель недоступна"),
                    )
                }
            },
        )
    }

    /**
     * Before committing, captures a fresh frame no older than the last observed one and runs OCR
     * on it. Matching anchors commit the prepared frame. Moved but matching text reuses the
     * translations with new geometry and styles. A different page is processed from scratch as a
     * new recognised frame.
     */
    private fun validateBeforeCommit(
        preparedFrame: RenderFrame,
        preparedSnapshot: OcrViewportSnapshot,
        preparedRegions: List<OcrRegion>,
        preparedTranslations: List<String>,
        requestGeneration: Long,
    ) {
        val controller = captureController ?: return
        if (!acceptRequest(requestGeneration) || !isAutomaticCapture()) return
        val validationStartedAt = SystemClock.elapsedRealtime()
        RuntimeState.update(
            RuntimePhase.RECOGNIZING,
            "Проверяем, что страница не изменилась…",
        )
        armStageTimeout(
            requestGeneration,
            CAPTURE_TIMEOUT_MS,
            "Не удалось проверить актуальность страницы",
        )
        // Capture a fresh frame to confirm the page still shows the translated text.
        controller.requestFrame(
            minimumTimestampNanos =
                latestFrameTimestampNanos.coerceAtLeast(1L),
            onFrame = { captured ->
                val bitmap = captured.bitmap
                clearStageTimeout(requestGeneration)
                if (!acceptRequest(requestGeneration)) {
                    bitmap.recycle()
                    return@requestFrame
                }
                if (!overlay.isCaptureGeometrySupported(
                        bitmap.width,
                        bitmap.height,
                    )
                ) {
                    bitmap.recycle()
                    fail(UNSUPPORTED_GEOMETRY_MESSAGE)
                    return@requestFrame
                }
                val fingerprint = bitmap.frameFingerprint()
                refreshPolicy.markCaptured(
                    fingerprint = fingerprint,
                    timestampNanos = captured.timestampNanos,
                )
                var sourceLines: List<String> = emptyList()
                armStageTimeout(
                    requestGeneration,
                    OCR_TIMEOUT_MS,
                    "Проверка актуальности страницы заняла слишком много времени",
                )
                ocrEngine.recognize(
                    bitmap = bitmap,
                    onSuccess = { latestRegions ->
                        clearStageTimeout(requestGeneration)
                        if (!acceptRequest(requestGeneration)) {
                            bitmap.recycle()
                            return@recognize
                        }
                        logPerformance(
                            stage = "validate",
                            requestGeneration = requestGeneration,
                            startedAt = validationStartedAt,
                            regions = latestRegions.size,
                        )
                        overlay.observeParcelText(sourceLines, "")
                        val currentAnchors =
                            preparedRegions.toTextAnchors()
                        val latestAnchors = latestRegions.toTextAnchors()
                        if (CaptureCommitPolicy.matches(
                                captured = currentAnchors,
                                latest = latestAnchors,
                            )
                        ) {
                            bitmap.recycle()
                            commitTranslatedFrame(
                                frame = preparedFrame,
                                snapshot = preparedSnapshot,
                                regions = preparedRegions,
                                requestGeneration = requestGeneration,
                            )
                            return@recognize
                        }
                        val reusePlan =
                            CaptureCommitPolicy.reusePlan(
                                captured = currentAnchors,
                                latest = latestAnchors,
                            )
                        val preparedIndexByLatest =
                            reusePlan.preparedIndexByLatest
                        if (preparedIndexByLatest != null) {
                            // Same text at new positions: reuse the prepared
                            // translations and recompute only geometry and styles.
                            val geometryStartedAt =
                                SystemClock.elapsedRealtime()
                            // Styles are sampled again from the new bitmap, because colours and
                            // bounds follow the new positions. The bitmap is recycled in finally
                            // whether this succeeds or not.
                            val reusedFrame = try {
                                val styles = sampleStyles(
                                    bitmap,
                                    latestRegions,
                                )
                                buildFrame(
                                    sourceWidth = bitmap.width,
                                    sourceHeight = bitmap.height,
                                    source = latestRegions,
                                    translations = preparedIndexByLatest.map {
                                        preparedTranslations[it]
                                    },
                                    styles = styles,
                                )
                            } catch (error: Exception) {
                                recoverCycle(
                                    "Не удалось обновить оформление перевода: " +
                                        (error.message ?: "ошибка изображения"),
                                )
                                return@recognize
                            } finally {
                                bitmap.recycle()
                            }
                            logPerformance(
                                stage = "geometry_reuse",
                                requestGeneration = requestGeneration,
                                startedAt = geometryStartedAt,
                                regions = latestRegions.size,
                            )
                            commitTranslatedFrame(
                                frame = reusedFrame,
                                snapshot =
                                    latestRegions.toViewportSnapshot(),
                                regions = latestRegions,
                                requestGeneration = requestGeneration,
                            )
                            return@recognize
                        }
                        logPerformance(
                            stage =
                                "reject_${reusePlan.mismatch.name.lowercase()}",
                            requestGeneration = requestGeneration,
                            startedAt = validationStartedAt,
                            regions = latestRegions.size,
                        )
                        // The page changed: drop the prepared translation and
                        // process the new frame instead.
                        displayedSnapshot = null
                        displayedAnchors = emptyList()
                        overlay.clearScreenContext()
                        overlay.hideTranslation(restoreBubble = false)
                        overlay.setBubbleState(BubbleState.BUSY)
                        overlay.observeParcelText(sourceLines, "")
                        processRecognizedFrame(
                            originalBitmap = bitmap,
                            fingerprint = fingerprint,
                            regions = latestRegions,
                            textWasRestored = false,
                            requestGeneration = requestGeneration,
                        )
                    },
                    onError = { error ->
                        clearStageTimeout(requestGeneration)
                        bitmap.recycle()
                        if (acceptRequest(requestGeneration)) {
                            recoverCycle(
                                "Не удалось проверить текст новой страницы: " +
                                    (error.message ?: "ошибка OCR"),
                            )
                        }
                    },
                    onAllText = { lines ->
                        sourceLines = lines
                    },
                )
            },
            onError = { error ->
                clearStageTimeout(requestGeneration)
                if (acceptRequest(requestGeneration)) {
                    recoverCycle(
                        "Не удалось проверить новую страницу: " +
                            (error.message ?: "ошибка захвата"),
                    )
                }
            },
        )
    }

    /**
     * Measures each region's colours against its neighbours. The scale factors are bitmap pixels
     * per dp. For example, a 540 px wide bitmap on a 1080 px viewport at density 3 gives 540 × 3 /
     * 1080 = 1.5. Exceptions reach the callers, which turn them into recoverCycle.
     */
    private fun sampleStyles(
        bitmap: Bitmap,
        regions: List<OcrRegion>,
    ): List<SampledStyle> {
        val source = regions.map { it.bounds }
        // From Android 11 (R) the maximum window bounds are used; earlier versions use the display
        // metrics size.
        val viewport = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getSystemService(WindowManager::class.java)!!
                .maximumWindowMetrics.bounds
        } else {
            val metrics = resources.displayMetrics
            Rect(
                0,
                0,
                metrics.widthPixels,
                metrics.heightPixels,
            )
        }
        val density = resources.displayMetrics.density
        return regions.map { region ->
            ColorSampler.sampleForTranslation(
                bitmap = bitmap,
                sourceBounds = region.bounds,
                neighbouringBounds = source,
                sourceLineCount = region.sourceLineCount,
                bitmapPixelsPerDpX = bitmap.width * density /
                    viewport.width().coerceAtLeast(1),
                bitmapPixelsPerDpY = bitmap.height * density /
                    viewport.height().coerceAtLeast(1),
            )
        }
    }

    /**
     * Pairs regions, translations and styles by index; require throws if their counts differ.
     * Regions whose trimmed translation is blank or equal to the trimmed source text are left out,
     * so the frame may be empty.
     */
    private fun buildFrame(
        sourceWidth: Int,
        sourceHeight: Int,
        source: List<OcrRegion>,
        translations: List<String>,
        styles: List<SampledStyle>,
    ): RenderFrame {
        require(
            source.size == translations.size &&
                source.size == styles.size,
        )
        val renderable = source.mapIndexedNotNull { index, region ->
            val translated = translations[index].trim()
            if (translated.isBlank() ||
                translated == region.sourceText.trim()
            ) return@mapIndexedNotNull null
            val style = styles[index]
            RenderRegion(
                id = region.id,
                sourceText = region.sourceText,
                translatedText = translated,
                bounds = Rect(region.bounds),
                backgroundColor = style.backgroundColor,
                foregroundColor = style.foregroundColor,
                complexBackground = style.complexBackground,
                sourceLineCount = region.sourceLineCount,
                textBounds = style.textBounds?.let(::Rect),
            )
        }
        return RenderFrame(sourceWidth, sourceHeight, renderable)
    }

    /**
     * Elapsed time is clamped at 0 and logged only while the budget allows.
     */
    private fun logPerformance(
        stage: String,
        requestGeneration: Long,
        startedAt: Long,
        regions: Int,
    ) {
        if (!performanceLogBudget.tryAcquire()) return
        val elapsedMs =
            (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        // Only the stage, generation, duration and region count are logged.
        Log.i(
            LOG_TAG,
            "stage=$stage generation=$requestGeneration " +
                "ms=$elapsedMs regions=$regions",
        )
    }

    /**
     * Once the generation is accepted, an empty frame clears the overlay, and a non-empty one is
     * shown and becomes the displayed snapshot for later comparisons; both then call finishCycle.
     */
    private fun commitTranslatedFrame(
        frame: RenderFrame,
        snapshot: OcrViewportSnapshot,
        regions: List<OcrRegion>,
        requestGeneration: Long,
    ) {
        if (!acceptRequest(requestGeneration)) return
        if (frame.regions.isEmpty()) {
            displayedSnapshot = null
            displayedAnchors = emptyList()
            overlay.clearTranslatedContext()
            overlay.hideTranslation()
            overlay.setBubbleState(BubbleState.ACTIVE)
            RuntimeState.update(
                RuntimePhase.READY,
                if (isAutomaticCapture()) {
                    "Переводимых блоков пока нет. Поиск " +
                        "продолжится после изменения страницы"
                } else {
                    "Переводимых блоков пока нет. После прокрутки " +
                        "нажмите S дважды для нового перевода"
                },
                0,
                sessionActive = true,
            )
        } else {
            displayedSnapshot = snapshot
            displayedAnchors = regions.toTextAnchors()
            val renderStartedAt = SystemClock.elapsedRealtime()
            overlay.show(frame)
            logPerformance(
                stage = "render",
                requestGeneration = requestGeneration,
                startedAt = renderStartedAt,
                regions = frame.regions.size,
            )
            RuntimeState.update(
                RuntimePhase.SHOWING,
                resultDetail(frame.regions.size),
                translatedBlocks = frame.regions.size,
                sessionActive = true,
            )
        }
        finishCycle()
    }

    /**
     * Replaces any armed timeout. When it fires, it acts only if the cycle is still busy and
     * current: during calibration with manualOnTimeout it switches to manual capture, otherwise it
     * ends live translation through fail.
     */
    private fun armStageTimeout(
        requestGeneration: Long,
        delayMs: Long,
        message: String,
        manualOnTimeout: Boolean = false,
    ) {
        clearStageTimeout()
        val task = Runnable {
            if (busy && acceptRequest(requestGeneration)) {
                if (manualOnTimeout && calibrating) {
                    useManualCapture(
                        "$message. Для авторежима слегка прокрутите приложение " +
                            "и повторите запуск перевода",
                        retryOnNextStart = true,
                    )
                } else {
                    fail("$message. Нажмите S, чтобы попробовать снова")
                }
            }
        }
        stageTimeout = task
        stageTimeoutGeneration = requestGeneration
        main.postDelayed(task, delayMs)
    }

    /**
     * With a generation, this only clears a timeout armed by that generation, so a late callback
     * cannot cancel a newer stage's timeout. With null it clears unconditionally.
     */
    private fun clearStageTimeout(requestGeneration: Long? = null) {
        if (requestGeneration != null &&
            stageTimeoutGeneration != requestGeneration
        ) return
        stageTimeout?.let(main::removeCallbacks)
        stageTimeout = null
        stageTimeoutGeneration = null
    }

    private val internalUiListener: (Boolean) -> Unit = ::onInternalUiVisibility

    /**
     * Any change in SLOI's own UI cancels work and resets calibration. Hiding that UI resumes a
     * live session, after a short settle if the app is in view, or with the debounced pause if it
     * is not.
     */
    private fun onInternalUiVisibility(visible: Boolean) {
        if (destroyed) return
        cancelScheduledRefresh()
        cancelVisibilityPause()
        // Cancel pending work so SLOI's own UI never becomes the OCR source.
        cancelActiveWork()
        resetCaptureSafety()
        displayedSnapshot = null
        displayedAnchors = emptyList()
        overlay.setInternalUiVisible(visible)
        if (visible) {
            if (liveEnabled) {
                RuntimeState.update(
                    RuntimePhase.READY,
                    "Перевод приостановлен на экране SLOI",
                    0,
                    sessionActive = true,
                )
            }
            return
        }
        if (!liveEnabled || captureController == null) return
        overlay.setBubbleState(BubbleState.ACTIVE)
        if (capturedContentVisible) {
            scheduleRefresh(VISIBILITY_SETTLE_MS)
        } else {
            scheduleVisibilityPause()
        }
    }

    /**
     * Has side effects. A current request made while SLOI's UI is showing or the app is hidden
     * cancels all work, which bumps the generation, and returns false. The overlay is cleared only
     * when the app is hidden, not when SLOI's UI is up.
     */
    private fun acceptRequest(requestGeneration: Long): Boolean {
        val valid = !destroyed && liveEnabled &&
            generation == requestGeneration
        if (valid && (InternalUiState.visible || !capturedContentVisible)) {
            cancelScheduledRefresh()
            cancelActiveWork()
            if (!InternalUiState.visible) {
                overlay.clearScreenContext()
                overlay.hideTranslation(restoreBubble = false)
            }
            return false
        }
        return valid
    }

    /**
     * Invalidates the current cycle without changing liveEnabled. An unfinished WAITING
     * calibration is reset, the pending frame request is dropped and the bubble comes back.
     */
    private fun cancelActiveWork() {
        generation += 1
        busy = false
        calibrating = false
        if (calibration.result == ProjectionCalibration.Result.WAITING) {
            // An interrupted calibration proves nothing; start it over.
            calibration.reset()
        }
        clearStageTimeout()
        captureController?.cancelPendingFrame()
        captureController?.setFrameObservationEnabled(false)
        overlay.setCaptureProbeVisible(false)
        overlay.restoreBubble()
    }

    /**
     * Replaces any scheduled refresh and schedules nothing when translation is not live or SLOI's
     * UI is showing. When the task runs it checks busy again, because another cycle may have
     * started meanwhile.
     */
    private fun scheduleRefresh(delayMs: Long) {
        cancelScheduledRefresh()
        if (!liveEnabled || destroyed || captureController == null ||
            InternalUiState.visible
        ) {
            return
        }
        val task = Runnable {
            refreshRunnable = null
            if (liveEnabled && !destroyed && !busy) {
                translateCurrentScreen()
            }
        }
        refreshRunnable = task
        main.postDelayed(task, delayMs)
    }

    private fun cancelScheduledRefresh() {
        refreshRunnable?.let(main::removeCallbacks)
        refreshRunnable = null
    }

    /**
     * Gives the app INVISIBLE_CONTENT_DEBOUNCE_MS to come back. When it fires, the task re-checks
     * every condition, then clears the overlay and shows a waiting status while leaving
     * translation live.
     */
    private fun scheduleVisibilityPause() {
        cancelVisibilityPause()
        val task = Runnable {
            visibilityPauseRunnable = null
            if (destroyed || !liveEnabled || capturedContentVisible || InternalUiState.visible) {
                return@Runnable
            }
            cancelScheduledRefresh()
            cancelActiveWork()
            displayedSnapshot = null
            displayedAnchors = emptyList()
            overlay.clearScreenContext()
            overlay.hideTranslation(restoreBubble = false)
            overlay.setBubbleState(BubbleState.ACTIVE)
            RuntimeState.update(
                RuntimePhase.READY,
                "Выбранное приложение не видно. Вернитесь к нему — перевод продолжится автоматически",
                0,
                sessionActive = true,
            )
        }
        visibilityPauseRunnable = task
        main.postDelayed(task, INVISIBLE_CONTENT_DEBOUNCE_MS)
    }

    private fun cancelVisibilityPause() {
        visibilityPauseRunnable?.let(main::removeCallbacks)
        visibilityPauseRunnable = null
    }

    /**
     * Ends live translation after a failed stage, with the bubble in ERROR. The runtime detail
     * adds a retry hint while the toast shows the bare message. Unlike fail, it does not cancel a
     * pending visibility pause.
     */
    private fun recoverCycle(message: String) {
        // Stop live translation; the user restarts it with S.
        liveEnabled = false
        cancelScheduledRefresh()
        refreshPolicy.reset()
        captureController?.setFrameObservationEnabled(false)
        generation += 1
        busy = false
        calibrating = false
        if (calibration.result == ProjectionCalibration.Result.WAITING) {
            calibration.reset()
        }
        overlay.setCaptureProbeVisible(false)
        clearStageTimeout()
        captureController?.cancelPendingFrame()
        displayedSnapshot = null
        displayedAnchors = emptyList()
        overlay.clearScreenContext()
        overlay.restoreBubble()
        overlay.hideTranslation(restoreBubble = false)
        overlay.setBubbleState(BubbleState.ERROR)
        RuntimeState.update(
            RuntimePhase.ERROR,
            "$message. Нажмите S, чтобы повторить",
            0,
            sessionActive = captureController != null,
        )
        notifyUser(message)
    }

    /**
     * The same text within TOAST_REPEAT_GUARD_MS is dropped; different text shows at once. For
     * example, one message at 0 s and again at 5 s shows once, and again at 9 s shows twice.
     */
    private fun notifyUser(message: String) {
        val now = SystemClock.elapsedRealtime()
        if (lastToastMessage == message &&
            now - lastToastAt < TOAST_REPEAT_GUARD_MS
        ) return
        lastToastMessage = message
        lastToastAt = now
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Ends live translation with the given message while keeping the projection. sessionActive
     * follows whether a controller exists, so the user can retry with a tap.
     */
    private fun fail(message: String) {
        // Stop live translation; the overlay stays for an explicit retry.
        liveEnabled = false
        Log.i(LOG_TAG, "translation stopped with error")
        captureController?.setFrameObservationEnabled(false)
        refreshPolicy.reset()
        calibrating = false
        if (calibration.result == ProjectionCalibration.Result.WAITING) {
            calibration.reset()
        }
        overlay.setCaptureProbeVisible(false)
        cancelScheduledRefresh()
        cancelVisibilityPause()
        generation += 1
        busy = false
        clearStageTimeout()
        captureController?.cancelPendingFrame()
        displayedSnapshot = null
        displayedAnchors = emptyList()
        overlay.clearScreenContext()
        overlay.restoreBubble()
        overlay.hideTranslation(restoreBubble = false)
        overlay.setBubbleState(BubbleState.ERROR)
        RuntimeState.update(
            RuntimePhase.ERROR,
            message,
            sessionActive = captureController != null,
        )
        notifyUser(message)
    }

    /**
     * fail runs first and may report sessionActive true; the update after it overwrites that with
     * false and 0 blocks. preserveTerminalState keeps this error through onDestroy, which stopSelf
     * triggers.
     */
    private fun failFatal(message: String) {
        preserveTerminalState = true
        fail(message)
        RuntimeState.update(
            RuntimePhase.ERROR,
            message,
            0,
            sessionActive = false,
        )
        stopSelf()
    }

    override fun onDestroy() {
        // Set first, so every callback that runs during or after the teardown below returns early.
        destroyed = true
        InternalUiState.removeListener(internalUiListener)
        liveEnabled = false
        displayedSnapshot = null
        displayedAnchors = emptyList()
        cancelScheduledRefresh()
        cancelVisibilityPause()
        cancelActiveWork()
        // Removes every remaining task on the main handler, including any not tracked by the
        // refresh, pause or timeout fields.
        main.removeCallbacksAndMessages(null)
        // Stop capture first, then release the overlay and the models.
        captureController?.close()
        captureController = null
        overlay.close()
        ocrEngine.close()
        translator.close()
        // A preserved terminal state keeps its phase, detail and block count, and only
        // sessionActive changes to false.
        if (preserveTerminalState) {
            val state = RuntimeState.snapshot
            RuntimeState.update(
                state.phase,
                state.detail,
                state.translatedBlocks,
                sessionActive = false,
            )
        } else {
            RuntimeState.update(
                RuntimePhase.STOPPED,
                "Переводчик выключен",
                0,
                sessionActive = false,
            )
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Only started, never bound; all control arrives through onStartCommand actions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Low importance keeps the ongoing capture notification silent, and badges are turned off.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(
                R.string.notification_channel_description,
            )
            setShowBadge(false)
        }
        ContextCompat.getSystemService(this, NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /**
     * The content intent opens MainActivity. Each action sends its ACTION_* back to this service
     * through onStartCommand.
     */
    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sloi_app)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                action(
                    R.string.notification_translate,
                    ACTION_TRANSLATE,
                    1,
                ),
            )
            .addAction(
                action(R.string.notification_hide, ACTION_HIDE, 2),
            )
            .addAction(
                action(R.string.notification_stop, ACTION_STOP, 3),
            )
            .build()
    }

    private fun action(
        label: Int,
        action: String,
        requestCode: Int,
    ): Notification.Action {
        val intent = Intent(this, ScreenTranslationService::class.java)
            .setAction(action)
        val pending = PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(
            null,
            getString(label),
            pending,
        ).build()
    }

    /**
     * From Android 13 (TIRAMISU) the typed overload is used; older versions fall back to the
     * deprecated untyped call.
     */
    private fun parcelableIntentExtra(
        intent: Intent,
        key: String,
    ): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(key)
        }

    companion object {
        /**
         * The ACTION_* and EXTRA_* values are public so other components can build intents for
         * this service; EXTRA_RESULT_CODE and EXTRA_RESULT_DATA carry the projection grant that
         * ACTION_START reads.
         */
        const val ACTION_START = "kz.lormerel.sloi.action.START"
        const val ACTION_TRANSLATE = "kz.lormerel.sloi.action.TRANSLATE"
        const val ACTION_HIDE = "kz.lormerel.sloi.action.HIDE"
        const val ACTION_REFRESH_MODE = "kz.lormerel.sloi.action.REFRESH_MODE"
        const val ACTION_STOP = "kz.lormerel.sloi.action.STOP"
        const val EXTRA_RESULT_CODE = "projection_result_code"
        const val EXTRA_RESULT_DATA = "projection_result_data"
        private const val NOTIFICATION_ID = 24_091
        const val CHANNEL_ID = "sloi_screen_translation"
        /**
         * Stage timeouts: 10 s for a frame, 15 s for OCR, 45 s for translation. Each one ends live
         * translation with its message if the stage has not finished.
         */
        private const val CAPTURE_TIMEOUT_MS = 10_000L
        private const val OCR_TIMEOUT_MS = 15_000L
        private const val TRANSLATION_TIMEOUT_MS = 45_000L
        /**
         * Settle and debounce delays in milliseconds, used before resuming after visibility, after
         * a resize, and before confirming an empty result.
         */
        private const val VISIBILITY_SETTLE_MS = 300L
        private const val INVISIBLE_CONTENT_DEBOUNCE_MS = 900L
        private const val RESIZE_SETTLE_MS = 500L
        private const val EMPTY_CONFIRM_MS = 600L
        private const val TOAST_REPEAT_GUARD_MS = 8_000L
        // Calibration waits for the probe to draw and times out instead of hanging.
        private const val PROBE_DRAW_SETTLE_MS = 250L
        private const val PROBE_HIDE_SETTLE_MS = 150L
        private const val CALIBRATION_TIMEOUT_MS = 4_000L
        /**
         * 50 ms in nanoseconds, the furthest a calibration frame's timestamp may lie ahead of
         * System.nanoTime().
         */
        private const val MAX_TIMESTAMP_FUTURE_NS = 50_000_000L
        private const val LOG_TAG = "SloiCapture"
        private const val UNSUPPORTED_GEOMETRY_MESSAGE =
            "Разверните выбранное приложение на весь экран или выберите «Весь экран» (перевод по нажатию)"
    }
}
