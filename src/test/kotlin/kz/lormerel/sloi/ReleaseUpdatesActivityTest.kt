package kz.lormerel.sloi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseUpdatesActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ReleaseUpdatesActivity>()

    @Test
    fun showsInstalledVersionFromTheManifest() {
        compose.onNodeWithText("Обновления SLOI").assertExists()
        compose.onNodeWithText("Установлена версия ${BuildConfig.VERSION_NAME}").assertExists()
    }
}
