package kz.lormerel.sloi

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start command: runs one activity of the app under Robolectric (the app's own
 * manifest and SloiApplication), prints the text on its screen and writes a screenshot.
 * -Dsloi.activity=ClassName (default MainActivity), -Dsloi.extras="key=value;flag=true",
 * -Dsloi.screenshot=path.png (default target/screen.png), -Dsloi.type=text (typed into the first text
 * field), -Dsloi.click="label;label" (clicks the node with each exact text in turn, waiting for idle
 * after each and printing the screen again). Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SloiStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val name = System.getProperty("sloi.activity").orEmpty().ifBlank { "MainActivity" }
        val intent = Intent(context, Class.forName("kz.lormerel.sloi.$name"))
        System.getProperty("sloi.extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            println("---- $name ----")
            printScreen()
            screenshot(scenario)
            System.getProperty("sloi.type").orEmpty().takeIf { it.isNotEmpty() }?.let {
                compose.onNode(hasSetTextAction()).performTextInput(it)
            }
            System.getProperty("sloi.click").orEmpty().split(';').filter { it.isNotEmpty() }.forEach { label ->
                // A node below the window's edge in a scrolling column must be scrolled into view
                // first; a node outside any scrolling container cannot be scrolled to.
                compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performClick()
                compose.waitForIdle()
                println("---- clicked: $label ----")
                var closing = scenario.state == Lifecycle.State.DESTROYED
                if (!closing) scenario.onActivity { closing = it.isFinishing }
                if (closing) {
                    println("(activity closed)")
                } else {
                    printScreen()
                    screenshot(scenario)
                }
            }
            ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
            context.getSystemService(ClipboardManager::class.java)?.primaryClip?.let { println("[clipboard] ${it.getItemAt(0).text}") }
        }
    }

    private fun screenshot(scenario: ActivityScenario<android.app.Activity>) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("sloi.screenshot").orEmpty().ifBlank { "target/screen.png" })
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
        }
    }

    // Every window's compose root: an open dialog is a second one.
    private fun printScreen() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
