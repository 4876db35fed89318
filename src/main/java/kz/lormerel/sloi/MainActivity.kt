/*
 * Hosts the home screen and drives the multi-step start of a screen-capture session. A start press
 * sets startAfterPermissions and bumps startPumpTick, which reruns a pump effect. The pump asks
 * for the overlay permission first, then notifications, then shows a guide before the system
 * screen-capture picker opens. Each launcher callback rereads the real grant and either bumps the
 * tick to continue or ends the flow through reportStartError. A granted capture result goes to
 * ScreenTranslationService as a foreground-service start, and a deadline watches RuntimeState
 * until the service reports an active session or an error; the flow flags are saved so the flow
 * survives activity recreation.
 */
package kz.lormerel.sloi

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kz.lormerel.sloi.service.ScreenTranslationService
import kz.lormerel.sloi.settings.SloiPreferences
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import kz.lormerel.sloi.ui.HomeScreen
import kz.lormerel.sloi.ui.SloiColors
import kz.lormerel.sloi.ui.SloiTheme

/**
 * SharedPreferences file that records whether the notification runtime permission has ever been
 * requested, so requestNotifications can tell a first request apart from a permanent denial.
 */
private const val PERMISSION_PREFS = "permission_state"

/**
 * Boolean key in PERMISSION_PREFS, written once just before the system notification dialog is
 * first shown.
 */
private const val KEY_NOTIFICATION_REQUESTED = "notification_requested"

/**
 * 15 seconds for the service to start the session before the start ends in an error.
 */
private const val START_TIMEOUT_MS = 15_000L

/**
 * Single activity that owns the start flow state; ScreenTranslationService does the capture work
 * and reports progress back through RuntimeState.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Permission grants and autoRefresh use plain remember because they are reread on creation
        // and on every resume; the flow flags use rememberSaveable so a configuration change while
        // the user is in a settings screen does not lose progress.
        setContent {
            SloiTheme {
                var autoRefresh by remember { mutableStateOf(SloiPreferences.autoRefresh(this)) }
                var overlayGranted by remember { mutableStateOf(Settings.canDrawOverlays(this)) }
                var notificationGranted by remember { mutableStateOf(hasNotificationPermission()) }
                var showOverlayGuide by rememberSaveable { mutableStateOf(false) }
                var showProjectionGuide by rememberSaveable { mutableStateOf(false) }
                var startAfterPermissions by rememberSaveable { mutableStateOf(false) }
                var permissionFlowBusy by rememberSaveable { mutableStateOf(false) }
                var awaitingProjection by rememberSaveable { mutableStateOf(false) }
                var projectionStartQueued by rememberSaveable { mutableStateOf(false) }
                // Deadline on the elapsedRealtime clock for the service to report an active
                // session; 0 means no deadline has been set.
                var startGraceDeadline by rememberSaveable { mutableLongStateOf(0L) }
                var serviceStartError by rememberSaveable { mutableStateOf<String?>(null) }
                // Counter with no meaning of its own; incrementing it changes a key of the pump
                // effect below and so asks it to try the next missing step.
                var startPumpTick by rememberSaveable { mutableIntStateOf(0) }
                // The effects below key on runtime.sessionActive and runtime.phase, so they rerun
                // whenever a later recomposition sees these values differ.
                val runtime = RuntimeState.snapshot

                // Clears all four flow flags so that the guard in beginStartFlow accepts a new
                // attempt, keeps the message locally for visibleRuntime, and publishes it to
                // RuntimeState with phase ERROR.
                fun reportStartError(message: String) {
                    startAfterPermissions = false
                    permissionFlowBusy = false
                    awaitingProjection = false
                    projectionStartQueued = false
                    serviceStartError = message
                    RuntimeState.update(RuntimePhase.ERROR, message, 0, false)
                }

                val overlayPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) {
                    // Busy is cleared before anything else so the pump is not blocked; the
                    // settings screen returns no useful result, so the real overlay state is read
                    // again instead.
                    permissionFlowBusy = false
                    overlayGranted = Settings.canDrawOverlays(this)
                    if (startAfterPermissions) {
                        if (overlayGranted) {
                            startPumpTick += 1
                        } else {
                            reportStartError("Разрешение не включено. В списке выберите SLOI, а не Pinduoduo")
                        }
                    }
                }

                // The boolean the contract returns is ignored because hasNotificationPermission
                // also checks app-level notifications and the service channel, which the runtime
                // grant alone does not cover.
                val notificationPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { _ ->
                    permissionFlowBusy = false
                    notificationGranted = hasNotificationPermission()
                    if (startAfterPermissions) {
                        if (notificationGranted) {
                            startPumpTick += 1
                        } else {
                            reportStartError("Нужно разрешить уведомление SLOI: через него можно остановить доступ к экрану")
                        }
                    }
                }

                // Result of the system notification settings screen, opened when the runtime
                // dialog cannot be shown or the permission is already granted but notifications
                // are off.
                val notificationSettingsLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) {
                    permissionFlowBusy = false
                    notificationGranted = hasNotificationPermission()
                    if (startAfterPermissions) {
                        if (notificationGranted) {
                            startPumpTick += 1
                        } else {
                            reportStartError("Уведомление SLOI пока выключено. Разрешите его и повторите запуск")
                        }
                    }
                }

                val projectionPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    awaitingProjection = false
                    // The permission phase is over whether or not the user confirmed; from here
                    // projectionStartQueued alone tracks the pending start.
                    startAfterPermissions = false
                    val data = result.data
                    if (result.resultCode == Activity.RESULT_OK && data != null) {
                        projectionStartQueued = true
                        // For example, with elapsedRealtime at 100000 ms the deadline becomes
                        // 115000 ms, which the grace effect below waits for.
                        startGraceDeadline = SystemClock.elapsedRealtime() + START_TIMEOUT_MS
                        serviceStartError = null
                        // PREPARING is published before the service is started, so the screen
                        // shows progress at once and the grace effect has a phase to compare
                        // against.
                        RuntimeState.update(RuntimePhase.PREPARING, "Запускаем доступ к экрану…", 0, false)
                        try {
                            val intent = Intent(
                                this,
                                ScreenTranslationService::class.java
                            )
                                .setAction(ScreenTranslationService.ACTION_START)
                                .putExtra(ScreenTranslationService.EXTRA_RESULT_CODE, result.resultCode)
                                .putExtra(ScreenTranslationService.EXTRA_RESULT_DATA, data)
                            // Started as a foreground service; the catch covers the platform
                            // refusing the start, which ends the flow with an error instead of a
                            // crash.
                            ContextCompat.startForegroundService(this, intent)
                        } catch (_: Exception) {
                            reportStartError("Android не разрешил запуск. Вернитесь в SLOI и попробуйте снова")
                        }
                    } else {
                        // Cancelling the picker is treated as a normal stop with STOPPED, not as
                        // an error, and leaves no queued start behind.
                        projectionStartQueued = false
                        serviceStartError = null
                        RuntimeState.update(RuntimePhase.STOPPED, "Выбор экрана отменён. Доступ не запущен", 0, false)
                    }
                }

                // The package URI opens this app's own entry in the overlay settings; busy is set
                // before launching so the pump does not prompt again while the user is away.
                fun requestOverlay() {
                    try {
                        permissionFlowBusy = true
                        overlayPermissionLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (_: Exception) {
                        reportStartError("Не удалось открыть настройки. Найдите SLOI → «Поверх других приложений» в настройках телефона")
                    }
                }

                fun requestNotifications() {
                    try {
                        permissionFlowBusy = true
                        // On API 33 and later, shouldShowRequestPermissionRationale is false both
                        // before the first request and after a permanent denial, so the stored
                        // flag tells the two apart: asked before and no rationale means the dialog
                        // would not appear, so settings open instead. Below API 33, or when the
                        // runtime permission is granted but notifications are off, only the
                        // settings screen can help.
                        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            val preferences = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE)
                            val alreadyAsked = preferences.getBoolean(KEY_NOTIFICATION_REQUESTED, false)
                            if (alreadyAsked && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                                notificationSettingsLauncher.launch(appNotificationSettingsIntent())
                            } else {
                                // The flag is stored before launching, so a later denial followed
                                // by no rationale is recognised as permanent.
                                preferences.edit().putBoolean(KEY_NOTIFICATION_REQUESTED, true).apply()
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        } else {
                            notificationSettingsLauncher.launch(appNotificationSettingsIntent())
                        }
                    } catch (_: Exception) {
                        reportStartError("Не удалось открыть разрешение. Включите уведомления SLOI в настройках телефона")
                    }
                }

                // Resume refreshes the cached grants and autoRefresh, catching changes the user
                // made in system settings outside these launchers.
                DisposableEffect(lifecycle) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            overlayGranted = Settings.canDrawOverlays(this@MainActivity)
                            notificationGranted = hasNotificationPermission()
                            autoRefresh = SloiPreferences.autoRefresh(this@MainActivity)
                        }
                    }
                    lifecycle.addObserver(observer)
                    onDispose { lifecycle.removeObserver(observer) }
                }

                // A local start error overrides the shown phase only while no session is active;
                // once the service reports an active session, its real state is shown.
                val visibleRuntime = if (serviceStartError != null && !runtime.sessionActive) {
                    runtime.copy(phase = RuntimePhase.ERROR, detail = serviceStartError!!)
                } else {
                    runtime
                }

                // Ends the queued start as soon as the service reports either an active session or
                // ERROR; because the grace effect keys on projectionStartQueued, this also cancels
                // its pending timeout.
                LaunchedEffect(projectionStartQueued, runtime.sessionActive, runtime.phase) {
                    if (projectionStartQueued && (runtime.sessionActive || runtime.phase == RuntimePhase.ERROR)) {
                        projectionStartQueued = false
                        if (runtime.sessionActive) serviceStartError = null
                    }
                }

                // Gives the service a grace period to come up after the projection was granted
                LaunchedEffect(projectionStartQueued, runtime.sessionActive, startGraceDeadline) {
                    if (projectionStartQueued && !runtime.sessionActive && startGraceDeadline > 0L) {
                        // For example, with a deadline of 115000 and now 103000 it waits 12000 ms;
                        // after recreation past the deadline, remainingMs is not positive and the
                        // check runs at once.
                        val remainingMs = startGraceDeadline - SystemClock.elapsedRealtime()
                        if (remainingMs > 0L) delay(remainingMs)
                        // Checked again after the delay because the queue may have been cleared
                        // meanwhile by a stop or by the effect above.
                        if (projectionStartQueued && !runtime.sessionActive) {
                            reportStartError("Android не запустил работу сервиса. Снимите ограничения батареи для SLOI и попробуйте снова")
                        }
                    }
                }

                fun beginStartFlow() {
                    // Presses are ignored while a session is active or any step is pending or on
                    // screen, so repeated taps do not stack prompts or launches.
                    if (!runtime.sessionActive && !startAfterPermissions && !awaitingProjection && !projectionStartQueued && !showProjectionGuide) {
                        serviceStartError = null
                        startAfterPermissions = true
                        startPumpTick += 1
                    }
                }

                // The choice is stored in SloiPreferences, and only while a session is active is
                // the running service told through ACTION_REFRESH_MODE.
                fun changeAutoRefresh(enabled: Boolean) {
                    if (enabled != autoRefresh) {
                        autoRefresh = enabled
                        SloiPreferences.setAutoRefresh(this@MainActivity, enabled)
                        if (RuntimeState.snapshot.sessionActive) {
                            startService(
                                Intent(this@MainActivity, ScreenTranslationService::class.java)
                                    .setAction(ScreenTranslationService.ACTION_REFRESH_MODE)
                            )
                        }
                    }
                }

                // Walks through the missing permissions one step at a time
                LaunchedEffect(
                    startAfterPermissions,
                    startPumpTick
                ) {
                    // Returns at once while a launcher, the capture picker or a queued service
                    // start is in progress; each of these resumes the flow through its own
                    // callback.
                    if (
                        !startAfterPermissions ||
                        permissionFlowBusy ||
                        awaitingProjection ||
                        projectionStartQueued
                    ) return@LaunchedEffect

                    // After a 100 ms pause the same conditions are checked again, since a dialog
                    // dismissal or a callback can change them while waiting.
                    delay(100)
                    if (
                        !startAfterPermissions ||
                        permissionFlowBusy ||
                        awaitingProjection ||
                        projectionStartQueued
                    ) return@LaunchedEffect

                    // One step per run, in this order: overlay, notifications, capture guide. The
                    // overlay step shows a guide dialog first, while notifications are requested
                    // directly.
                    when {
                        !overlayGranted -> showOverlayGuide = true
                        !notificationGranted -> requestNotifications()
                        else -> showProjectionGuide = true
                    }
                }

                // startInProgress stays true from the press until the service reports an active
                // session or the flow ends, covering the guide dialog and the open picker too.
                HomeScreen(
                    runtime = visibleRuntime,
                    autoRefresh = autoRefresh,
                    projectionCanManage = Build.VERSION.SDK_INT >= 34,
                    startInProgress = startAfterPermissions || showProjectionGuide || awaitingProjection || projectionStartQueued,
                    overlayGranted = overlayGranted,
                    notificationGranted = notificationGranted,
                    onAutoRefreshChanged = ::changeAutoRefresh,
                    onStart = ::beginStartFlow,
                    onOverlayIssuePrimary = ::beginStartFlow,
                    onNotificationIssuePrimary = ::beginStartFlow,
                    onOpenTracking = { startActivity(Intent(this, TrackingSettingsActivity::class.java)) },
                    onOpenLanguagePacks = { startActivity(Intent(this, LanguagePacksActivity::class.java)) },
                    onOpenUpdates = { startActivity(Intent(this, ReleaseUpdatesActivity::class.java)) },
                    onOpenParcelTools = {
                        startActivity(Intent(this, ParcelDraftActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
                    },
                    onOpenMessageTools = {
                        startActivity(Intent(this, MessageComposerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
                    },
                    onOpenScreenTools = {
                        startActivity(Intent(this, ScreenToolsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
                    },
                    onStop = {
                        startAfterPermissions = false
                        projectionStartQueued = false
                        serviceStartError = null
                        if (!stopService(Intent(this, ScreenTranslationService::class.java))) {
                            // stopService returns false when no service was running, so nothing
                            // else would move RuntimeState out of its current phase; STOPPED is
                            // published here instead.
                            RuntimeState.update(
                                RuntimePhase.STOPPED,
                                "Сессия завершена. Можно запустить переводчик снова",
                                0,
                                false
                            )
                        }
                    },
                    onForceStop = {
                        startAfterPermissions = false
                        projectionStartQueued = false
                        stopService(Intent(this, ScreenTranslationService::class.java))
                    }
                )

                // Dismissing or declining ends the flow quietly with no error; confirming opens
                // settings, and the overlay callback continues the flow on return.
                if (showOverlayGuide) {
                    AlertDialog(
                        onDismissRequest = {
                            showOverlayGuide = false
                            startAfterPermissions = false
                        },
                        confirmButton = {
                            Button(
                                onClick = {
                                    showOverlayGuide = false
                                    requestOverlay()
                                }
                            ) { Text("Открыть настройки") }
                        },
                        dismissButton = {
                            OutlinedButton(
                                onClick = {
                                    showOverlayGuide = false
                                    startAfterPermissions = false
                                }
                            ) { Text("Не сейчас") }
                        },
                        title = { Text("Разрешение на вывод поверх экрана") },
                        text = { Text("Включите «Поверх других приложений» для SLOI и вернитесь назад. Приложение продолжит запуск само.") },
                        containerColor = SloiColors.SurfaceRaised
                    )
                }

                // Shown by the pump once both permissions are granted; dismissing ends the flow
                // without an error, and confirming opens the system capture picker.
                if (showProjectionGuide) {
                    AlertDialog(
                        onDismissRequest = {
                            showProjectionGuide = false
                            startAfterPermissions = false
                        },
                        confirmButton = {
                            Button(
                                onClick = {
                                    showProjectionGuide = false
                                    try {
                                        // On API 34 and later the user-choice config lets the
                                        // picker offer a single app as well as the whole screen;
                                        // earlier versions use the default intent.
                                        val manager = getSystemService(MediaProjectionManager::class.java)!!
                                        val intent = if (Build.VERSION.SDK_INT >= 34) {
                                            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())
                                        } else {
                                            manager.createScreenCaptureIntent()
                                        }
                                        // Set before launch so the pump and beginStartFlow stay
                                        // idle while the picker is open; the projection callback
                                        // clears it.
                                        awaitingProjection = true
                                        projectionPermissionLauncher.launch(intent)
                                    } catch (_: Exception) {
                                        reportStartError("Не удалось открыть системный выбор экрана. Попробуйте запустить SLOI снова")
                                    }
                                }
                            ) { Text("Выбрать экран") }
                        },
                        dismissButton = {
                            OutlinedButton(
                                onClick = {
                                    showProjectionGuide = false
                                    startAfterPermissions = false
                                }
                            ) { Text("Отмена") }
                        },
                        title = { Text("Что нажать дальше") },
                        text = {
                            Text(
                                "Нажмите «Выбрать экран». В окне Android выберите «Весь экран», затем подтвердите «Начать».\n\n" +
                                    "Чтобы переводчик работал поверх других приложений автоматически, беспрепятственный доступ к экрану нужно разрешить один раз."
                            )
                        },
                        containerColor = SloiColors.SurfaceRaised
                    )
                }
            }
        }
    }

    /**
     * Returns true only when the runtime permission is granted (implicitly so below API 33), app
     * notifications are enabled, and the service channel is not blocked; a channel not yet created
     * counts as allowed.
     */
    fun hasNotificationPermission(): Boolean {
        val permissionAllowed = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (!permissionAllowed || !NotificationManagerCompat.from(this).areNotificationsEnabled()) return false

        val channel = getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(ScreenTranslationService.CHANNEL_ID)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Opens the settings page for the service channel when it exists, so the user lands on that
     * toggle; otherwise opens the app-level notification page.
     */
    private fun appNotificationSettingsIntent(): Intent {
        val manager = getSystemService(NotificationManager::class.java)!!
        val hasOurChannel = manager.getNotificationChannel(ScreenTranslationService.CHANNEL_ID) != null
        return if (hasOurChannel) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, ScreenTranslationService.CHANNEL_ID)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
    }
}
