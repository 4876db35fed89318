/*
 * Launches one app activity under Robolectric from system properties and then replays a list of
 * scripted steps against it. It also plays the system's part: it runs started services by hand,
 * answers permission and result requests, and redraws the overlay windows so the fake screen sends
 * the capture new frames. The shared state is the current scenario, the last unanswered request
 * (`asked`), the running services with a shared `startId`, and the picture on the screen. After
 * each step the order is fixed: services are run, the Compose screen is settled, the screen and
 * any requests are printed, and, for session steps, the method waits until the session is no
 * longer busy.
 */
package kz.lormerel.sloi

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.capture.ShadowFrameImageReader
import kz.lormerel.sloi.capture.ShadowFrameSurfaceImage
import kz.lormerel.sloi.capture.ShadowMirroredVirtualDisplay
import kz.lormerel.sloi.capture.TestScreen
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion
import kz.lormerel.sloi.overlay.FloatingBubbleView
import kz.lormerel.sloi.overlay.OverlayController
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The README's start command: runs one activity of the app under Robolectric (the app's own
 * manifest and SloiApplication), prints the text on its screen and writes a screenshot.
 * -Dsloi.activity=ClassName (default MainActivity), -Dsloi.extras="key=value;flag=true",
 * -Dsloi.screen="原文=перевод;原文" (a translated screen fed to the overlay first, as the session feeds it),
 * -Dsloi.screenshot=path.png (default target/screen.png), -Dsloi.steps="type:Label=text;click:Text;restart;next;allow"
 * (';'-separated, done in order; restart closes the activity and starts it again; next closes it and
 * starts the activity it started last; allow answers the system screen or permission it asked for last
 * as allowed; the screen and what the activity asked of the system are printed again after each click,
 * restart, next and allow; a step waits while a progress bar shows; the last toast and the clipboard are printed at the
 * end). It plays Android's part for the translation session: a started service is created and run, the capture picker's
 * allow hands over the screen stand-in's grant (capture/TestScreen.kt), -Dsloi.picture=file.png is what the screen shows
 * and the step picture:file.png shows another; tap:S and hold:S tap and long-press the bubble (hold then goes on as next),
 * notify:Label taps that action of the session's notification; after these and allow the session's phase, the overlay's
 * texts and the home screen are printed once the session is no longer busy. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen, 1080x2400, so that a screenshot shows on it at its own size.
@Config(
    qualifiers = "w360dp-h800dp-xxhdpi",
    shadows = [ShadowMirroredVirtualDisplay::class, ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class],
)
class SloiStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        installAndroidKeyStore()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The simple name is resolved inside the app's package, so an unknown name fails with
        // `ClassNotFoundException` before anything starts.
        val name = System.getProperty("sloi.activity").orEmpty().ifBlank { "MainActivity" }
        val intent = Intent(context, Class.forName("kz.lormerel.sloi.$name"))
        // Entries without '=' are skipped, and only the first '=' splits an entry. For example,
        // "flag=true;q=a=b" gives a Boolean `flag` set to true and a String `q` set to "a=b".
        System.getProperty("sloi.extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        // Each entry becomes either [source] or [source, translation].
        val screen = System.getProperty("sloi.screen").orEmpty().split(';').filter { it.isNotBlank() }.map { it.split('=', limit = 2) }
        // Every source counts as recognized text. Only entries that have a translation become
        // regions, and they are numbered after filtering. For example, "A=a;B;C=c" gives region 0
        // for A at y 0..60 and region 1 for C at y 80..140, each spanning the full 1080 px width.
        if (screen.isNotEmpty()) OverlayController(context, onTapped = {}, onOverlayHidden = {}).run {
            observeParcelText(screen.map { it[0] }, "")
            show(RenderFrame(1080, 2400, screen.filter { it.size == 2 }.mapIndexed { i, (source, translated) ->
                RenderRegion(i.toLong(), source, translated, Rect(0, 80 * i, 1080, 80 * i + 60), Color.WHITE, Color.BLACK, false)
            }))
        }
        // The picture is set before launch, so the first capture already sees it.
        System.getProperty("sloi.picture").orEmpty().ifBlank { null }?.let(::showPicture)
        // This is a `var` because the restart, next and hold steps replace it with a new scenario.
        var scenario = ActivityScenario.launch<android.app.Activity>(intent)
        settle()
        println("---- $name ----")
        printScreen()
        scenario.onActivity(::printAsked)
        // Services that the activity started while launching are created here, before any step
        // runs.
        runServices()
        System.getProperty("sloi.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val kind = step.substringBefore(':')
            // The session's controls are used in the app that the screen shows: SLOI's screen goes to the
            // background, as the user leaves it (taps are ignored over SLOI's own screens); a click or typing brings it back.
            val away = kind in listOf("tap", "hold", "notify", "picture")
            // The state changes only when it is needed. A session step backgrounds a resumed
            // screen, and a click or typing step resumes a backgrounded one. The 300 ms idle lets
            // the lifecycle callbacks run.
            if (away && scenario.state == Lifecycle.State.RESUMED || kind in listOf("click", "type") && scenario.state == Lifecycle.State.CREATED) {
                scenario.moveToState(if (away) Lifecycle.State.CREATED else Lifecycle.State.RESUMED)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            }
            when {
                // The same intent is launched again, extras included.
                step == "restart" -> { scenario.close(); scenario = ActivityScenario.launch(intent) }
                step == "next" || step == "hold:S" -> {
                    // A long press is expected to start an activity, which is then opened just as
                    // the next step would open it.
                    if (step == "hold:S") bubble().performLongClick()
                    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.let { started ->
                        println("---- started ${started.component?.className} ----")
                        scenario.close(); scenario = ActivityScenario.launch(started)
                    }
                }
                step == "tap:S" -> bubble().performClick()
                step.startsWith("notify:") -> step.removePrefix("notify:").let { label ->
                    val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
                    notification.actions.single { it.title == label }.actionIntent.send()
                }
                step.startsWith("picture:") -> showPicture(step.removePrefix("picture:"))
                // The field is matched by its label text among the nodes that accept text. The
                // replacement overwrites the whole content.
                step.startsWith("type:") -> step.removePrefix("type:").split('=', limit = 2).let { (label, text) ->
                    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
                }
                step.startsWith("click:") -> step.removePrefix("click:").let { text ->
                    // A lazy list composes only what is in view: it is scrolled to a row not yet composed.
                    if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
                        // Failures are ignored. This covers screens without a scrollable list, and
                        // the click below then reports the missing node itself.
                        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }
                    // Nodes outside a scroll container reject `performScrollTo`, which is why that
                    // failure is swallowed.
                    compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
                }
                step == "allow" -> scenario.onActivity(::allow)
                else -> error("unknown step: $step")
            }
            // Typing steps print nothing, so several fields can be filled without repeated dumps.
            if (kind != "type") println("---- $name after $step ----")
            runServices()
            // Compose is only waited on while the screen is in front. A backgrounded screen skips
            // `settle`.
            if (scenario.state == Lifecycle.State.RESUMED) settle()
            var closing = scenario.state == Lifecycle.State.DESTROYED
            // An activity that has called `finish()` but is not yet destroyed also counts as
            // closed.
            if (!closing) scenario.onActivity { closing = it.isFinishing }
            if (closing) println("(activity closed)")
            else if (kind != "type") {
                if (scenario.state == Lifecycle.State.RESUMED) printScreen() else println("(SLOI is in the background)")
                scenario.onActivity(::printAsked)
            }
            // Runs a second time because `settle` can let the screen start or stop services.
            runServices()
            // `startId` above zero means at least one service start has been delivered, so a
            // session service exists to wait for.
            if (startId > 0 && (away || kind == "allow")) {
                awaitSession()
                println("[session] ${RuntimeState.snapshot.phase} · ${RuntimeState.snapshot.detail}")
                TestScreen.overlayTexts().forEach { println("[overlay] $it") }
                var home = false
                // Only the main activity is treated as the home screen and printed again after
                // session work.
                if (scenario.state == Lifecycle.State.RESUMED) scenario.onActivity { home = it is MainActivity }
                if (home) { println("---- $name ----"); printScreen() }
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        // Only the first item of the clip is printed.
        context.getSystemService(ClipboardManager::class.java)?.primaryClip?.let { println("[clipboard] ${it.getItemAt(0).text}") }
        scenario.use {
            if (it.state != Lifecycle.State.DESTROYED) it.onActivity { activity ->
                val view = activity.window.decorView
                // `createBitmap` rejects a zero width or height, which a window that was never
                // laid out would have.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // A relative path resolves against the working directory of the JVM.
                val file = File(System.getProperty("sloi.screenshot").orEmpty().ifBlank { "target/screen.png" })
                file.absoluteFile.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
            }
        }
    }

    /** The system screen or permission the activity asked for last and has no answer yet. */
    private var asked: Any? = null
    /**
     * Robolectric keeps returning the last permission request until a new one arrives. The
     * identity check stops the same request from being reported or made pending twice.
     */
    private var lastPermission: ShadowActivity.PermissionsRequest? = null

    /** Prints what the activity asked of the system: a screen for a result, a permission. */
    private fun printAsked(activity: Activity) {
        val shadow = shadowOf(activity)
        // Drains the queue until it is empty. A code of -1 marks a plain `startActivity`, and
        // permission dialogs are recorded as result requests with the permission action, so both
        // are left out. If several remain, the last one becomes `asked`.
        generateSequence { shadow.nextStartedActivityForResult }
            .filter { it.requestCode >= 0 && it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
            .forEach { asked = it; println("[opens for a result] ${it.intent.action ?: it.intent.component?.flattenToShortString()} ${it.intent.dataString.orEmpty()}") }
        shadow.lastRequestedPermission?.takeIf { it !== lastPermission }?.let {
            lastPermission = it; asked = it; println("[asks permission] ${it.requestedPermissions.joinToString()}")
        }
    }

    /** The services that are running, as Android runs them: created once, each later intent to onStartCommand. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * A single counter for all services, so every start gets a higher id than the one before.
     */
    private var startId = 0

    /** Starts the services the app started, destroys the ones it stopped or that stopped themselves. */
    private fun runServices() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The record starts with the plain intents of the running services that the last pass left (see below).
        app.allStartedServices.drop(services.size).forEach { intent ->
            println("[starts service] ${intent.component?.shortClassName} ${intent.action} ${intent.extras?.keySet()?.sorted().orEmpty()}")
            val running = services[intent.component!!.className]
            // A running service gets the new intent through `onStartCommand` and is not created
            // again.
            if (running != null) running.get().onStartCommand(intent, 0, ++startId)
            else services[intent.component!!.className] = Robolectric.buildService(
                Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent,
            ).create().startCommand(0, ++startId)
        }
        // Drains every `stopService` call recorded since the last pass.
        generateSequence { app.nextStoppedService }.forEach {
            println("[stops service] ${it.component?.shortClassName}")
            services.remove(it.component!!.className)?.destroy()
        }
        // Services that called `stopSelf` are destroyed and dropped in the same pass.
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        // Android stops a service by its class: the record keeps one plain intent for each running service.
        app.clearStartedServices()
        // Each running service is re-added as one plain intent so the drop count above stays in
        // step with `services`.
        services.keys.forEach { RuntimeEnvironment.getApplication().run { startService(Intent().setClassName(this, it)) } }
    }

    /** Lets the session work, its clock keeping pace with the OCR's thread, while it captures, recognizes or translates (up to 60 s). */
    private fun awaitSession() {
        // Any other phase counts as quiet. The wait ends after 20 quiet polls in a row, which is
        // at least 1 s of real time, or after 60 s.
        val busy = listOf(RuntimePhase.PREPARING, RuntimePhase.CAPTURING, RuntimePhase.RECOGNIZING, RuntimePhase.TRANSLATING)
        val deadline = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves 50 ms while the real sleep gives background threads
            // the same 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            runServices()
            // As Android's compositor: SLOI's windows that changed are drawn, and the screen gives the capture a new
            // frame (the capture leaves SLOI's own layer out).
            val drawn = TestScreen.overlays().filter { it.isShown && it.isDirty }.onEach {
                it.draw(Canvas(Bitmap.createBitmap(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
            }
            if (drawn.isNotEmpty()) picture?.let(TestScreen::show)
            // Any busy poll restarts the count of quiet polls.
            quiet = if (RuntimeState.snapshot.phase in busy) 0 else quiet + 1
        }
    }

    /**
     * Fails unless exactly one bubble window exists.
     */
    private fun bubble() = TestScreen.overlays().filterIsInstance<FloatingBubbleView>().single()

    /** The screen stand-in shows this PNG (the page the user is on). */
    private var picture: Bitmap? = null

    /**
     * `decodeStream` returns null for a file that is not an image, which fails here with the path
     * in the message. The bitmap is kept so that `awaitSession` can send it again.
     */
    private fun showPicture(path: String) = TestScreen.show(
        File(path).inputStream().use { checkNotNull(BitmapFactory.decodeStream(it)) { "no picture: $path" } }.also { picture = it },
    )

    /** Step "allow": the user allows what the activity asked last (overlay settings, a permission, the screen-capture picker). */
    private fun allow(activity: Activity) {
        when (val request = asked) {
            is ShadowActivity.PermissionsRequest -> {
                // The permissions are granted in the shadow before the callback, so a check run
                // inside the callback sees them granted.
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            is ShadowActivity.IntentForResult -> {
                // Only the overlay-settings screen changes the overlay permission, and it answers
                // with an empty intent. Every other result request is answered with the screen's
                // projection grant.
                val overlaySettings = request.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                if (overlaySettings) ShadowSettings.setCanDrawOverlays(true)
                // The capture picker's answer carries the projection grant.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, if (overlaySettings) Intent() else TestScreen.grant())
            }
            else -> error("allow: nothing was asked")
        }
        // Cleared so that a second allow without a new request fails instead of answering the same
        // request twice.
        asked = null
    }

    /** Lets the screen's work, including work on background threads, finish (up to 15 s while a progress bar shows). */
    private fun settle() {
        // Twenty rounds of looper idling, a 50 ms advance of the Compose clock and a 50 ms real
        // sleep, about 1 s in all, let work on coroutines and background threads finish.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
            Thread.sleep(50)
        }
        // Only indeterminate progress indicators count as busy. `waitUntil` throws on timeout, and
        // that is ignored, so a spinner that never stops costs at most 15 s.
        val busy = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
        runCatching { compose.waitUntil(15_000) { compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() } }
    }

    /** The screen's window and any dialog over it. */
    private fun printScreen() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)

    /**
     * Walks depth-first. For a text field, its content is printed as a field line before its label
     * texts.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
