/*
 * Tests the message screen: typing Russian, translating to Chinese, checking the meaning back in
 * Russian, then copying and leaving. In the test build the translation equals the input. Counting
 * nodes that carry the message therefore tells how many of the field, the result and the back
 * translation are on screen.
 */
package kz.lormerel.sloi

import android.content.ClipDescription
import android.content.ClipboardManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageComposerActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MessageComposerActivity>()

    private val message = "Здравствуйте! Где моя посылка?"

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun typeAndTranslate() {
        compose.onNode(hasSetTextAction()).performTextInput(message)
        click("Перевести на китайский")
    }

    @Test
    fun emptyMessageIsRefused() {
        // The button is disabled while the field is empty; the click confirms that tapping it does
        // nothing.
        compose.onNodeWithText("Перевести на китайский").assertIsNotEnabled().performClick()
        // Text made only of spaces still counts as empty.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Перевести на китайский").assertIsNotEnabled().performClick()
        // Without a translation there is no copy button.
        compose.onNodeWithText("Скопировать и вернуться").assertDoesNotExist()
    }

    @Test
    fun typedTextGetsTranslationAndBackTranslation() {
        typeAndTranslate()
        // The stand-in translator hands the text back unchanged: the field and the Chinese result.
        compose.onAllNodesWithText(message).assertCountEquals(2)
        click("Проверить смысл по-русски")
        // Three nodes: the field, the Chinese result and the Russian back translation.
        compose.onAllNodesWithText(message).assertCountEquals(3)
        compose.onNodeWithText("Скопировать и вернуться").assertIsEnabled()
    }

    @Test
    fun copyPutsTheChineseOnTheClipboardAndReturns() {
        // The activity is captured before the copy finishes it.
        val activity = compose.activity
        typeAndTranslate()
        click("Скопировать и вернуться")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(message, clip.getItemAt(0).text.toString())
        // EXTRA_IS_SENSITIVE in the clip description marks the copied message as sensitive, so the
        // system hides its clipboard preview.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertEquals("Скопировано. Вставьте сообщение в чат и отправьте его.", ShadowToast.getTextOfLatestToast())
        // Copying also finishes the screen, returning the user to the previous app.
        assertTrue(activity.isFinishing)
    }
}
