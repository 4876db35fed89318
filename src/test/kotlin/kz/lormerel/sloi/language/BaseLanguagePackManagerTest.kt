/*
 * Checks BaseLanguagePackManager's download rules under Robolectric, reading its state flow after
 * each step. freshInstall resets the app before each test, useNetwork switches the transport the
 * device reports, and idle drains the main looper, where the model manager's listeners deliver
 * their results.
 */
package kz.lormerel.sloi.language

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kz.lormerel.sloi.freshInstall
import kz.lormerel.sloi.useNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseLanguagePackManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val state get() = BaseLanguagePackManager.state.value

    // The model manager's listeners run on the main looper.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() = freshInstall()

    @Test
    fun wifiOnlyDownloadNeedsAWifiNetwork() {
        // A finished check comes first; the second test shows download is ignored until refresh
        // has run.
        BaseLanguagePackManager.refresh()
        idle()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Kept so the active network can be restored after it is cleared below.
        val network = connectivity.activeNetworkInfo
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertWifiOnlyDownloadRefused()
        // No active network at all is also refused for a Wi-Fi-only download.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertWifiOnlyDownloadRefused()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        BaseLanguagePackManager.download(context, wifiOnly = true)
        // download sets downloading and records the Wi-Fi choice right away, before idle lets the
        // downloads finish.
        assertTrue(state.downloading && state.downloadWifiOnly && state.errorMessage == null)
        idle()
        // Both the zh and ru packs end up downloaded.
        assertEquals(setOf("zh", "ru"), state.downloaded)
        assertFalse(state.downloading)
    }

    private fun assertWifiOnlyDownloadRefused() {
        BaseLanguagePackManager.download(context, wifiOnly = true)
        idle()
        assertEquals("Подключитесь к Wi‑Fi или явно разрешите загрузку через любую сеть.", state.errorMessage)
        assertFalse(state.downloading)
        assertEquals(emptySet<String>(), state.downloaded)
    }

    @Test
    fun downloadNeedsAFinishedCheckAndRecordsTheNetworkChoice() {
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Before any refresh the call leaves downloading false.
        BaseLanguagePackManager.download(context, wifiOnly = false)
        assertFalse(state.downloading)
        BaseLanguagePackManager.refresh()
        idle()
        assertEquals(emptySet<String>(), state.downloaded)
        BaseLanguagePackManager.download(context, wifiOnly = false)
        // On cellular, wifiOnly = false is accepted and recorded as downloadWifiOnly false.
        assertTrue(state.downloading && !state.downloadWifiOnly)
        idle()
        assertTrue(state.ready && !state.downloading)
    }
}
