/*
 * Drives the language-pack screen and checks how its download buttons, the mobile-data
 * confirmation and the status check change the two per-model status lines. Each test first calls
 * freshInstall to empty the shared download set and reset the manager's state flow. It then picks
 * the active network with useNetwork before launching, because which buttons and errors the screen
 * shows depends on the transport. The click helper matches labels by substring and scrolls first,
 * so a long button can be named by its opening words.
 */
package kz.lormerel.sloi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.model.RemoteModelManager
import kotlinx.coroutines.flow.MutableStateFlow
import kz.lormerel.sloi.language.BaseLanguagePackManager
import kz.lormerel.sloi.language.BaseLanguagePackState
import kz.lormerel.sloi.translation.OnDeviceTranslator
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric runs every test of the JVM in one class loader, so the manager object and the ML Kit
 * stand-in keep what earlier tests downloaded: this puts both back to a fresh install.
 */
internal fun freshInstall() {
    // Reads the private downloaded field of the shared RemoteModelManager instance and empties
    // that set in place, because the instance itself outlives the test.
    RemoteModelManager::class.java.getDeclaredField("downloaded").apply { isAccessible = true }
        .let { (it.get(RemoteModelManager.getInstance()) as MutableSet<*>).clear() }
    // The field is read with get(null), so _state is static on BaseLanguagePackManager. Assigning
    // a default BaseLanguagePackState resets the value its collectors see.
    @Suppress("UNCHECKED_CAST")
    (BaseLanguagePackManager::class.java.getDeclaredField("_state").apply { isAccessible = true }
        .get(null) as MutableStateFlow<BaseLanguagePackState>).value = BaseLanguagePackState()
}

/** Makes the active network a Wi-Fi or a cellular one (NetworkCapabilities.TRANSPORT_*). */
internal fun useNetwork(transport: Int) {
    // The shadow keys capabilities by network, so they are attached to whichever activeNetwork the
    // ConnectivityManager reports at that moment.
    val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

@RunWith(RobolectricTestRunner::class)
class LanguagePacksActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = freshInstall()

    /**
     * Scrolling before the click lets it reach buttons further down the scrolling screen.
     */
    private fun click(label: String) = compose.onNodeWithText(label, substring = true).performScrollTo().performClick()

    /**
     * Both models use the same status text, so exactly two matching nodes means both models show
     * it. A count of one would mean the two models are out of step.
     */
    private fun assertBoth(status: String) = compose.onAllNodesWithText(status).assertCountEquals(2)

    @Test
    fun wifiDownloadMarksBothModelsPresent() {
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        ActivityScenario.launch(LanguagePacksActivity::class.java).use { scenario ->
            assertBoth("Не скачан")
            click("Скачать базовый пакет через Wi")
            assertBoth("✓ Скачан")
            compose.onNodeWithText("Готово: базовый перевод доступен офлайн.").assertExists()
            // On Wi-Fi the mobile-data button is not offered at all.
            compose.onNodeWithText("Скачать через мобильный интернет").assertDoesNotExist()
            click("Назад")
            // Back finishes the activity instead of navigating inside it.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun mobileDataDownloadAsksFirst() {
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        ActivityScenario.launch(LanguagePacksActivity::class.java).use {
            click("Скачать через мобильный интернет")
            // Cancelling the confirmation dialog must close it and leave both models not
            // downloaded.
            compose.onNodeWithText("Отмена").performClick()
            compose.onNodeWithText("Скачать через мобильный интернет?").assertDoesNotExist()
            assertBoth("Не скачан")
            click("Скачать через мобильный интернет")
            compose.onNodeWithText("Скачать").performClick()
            assertBoth("✓ Скачан")
        }
    }

    @Test
    fun failingDownloadShowsItsErrorAndCheckFindsModelsFetchedElsewhere() {
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        ActivityScenario.launch(LanguagePacksActivity::class.java).use {
            // On a cellular network the Wi-Fi-only button does not download; it shows the
            // connect-to-Wi-Fi error instead.
            click("Скачать базовый пакет через Wi")
            compose.onNodeWithText("Подключитесь к Wi", substring = true).assertExists()
            assertBoth("Не скачан")
            // The screen translator fetches the models on its own; the status check finds them.
            OnDeviceTranslator().prepare({}, {})
            click("Проверить статус")
            assertBoth("✓ Скачан")
            // A successful status check also clears the earlier download error.
            compose.onNodeWithText("Подключитесь к Wi", substring = true).assertDoesNotExist()
        }
    }
}
