/*
 * Runs the updates screen against a local HTTPS catalog server that is started once for the class.
 * Each test rewrites latest.json in the directory the server serves from, taps the check button
 * and polls until the expected text appears, because the fetch goes over a real socket. The
 * server's host name and certificate reach the JVM through system properties, which are set before
 * the first connection.
 */
package kz.lormerel.sloi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kz.lormerel.sloi.stubs.ReleaseCatalogServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ThreadLocalRandom

// The stub serves from this JVM with the JDK's TLS, which fails to start while Robolectric's
// Conscrypt is the first security provider (its EC parameters reject the JDK's named groups).
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ReleaseUpdatesActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ReleaseUpdatesActivity>()

    @Test
    fun showsInstalledVersionFromTheManifest() {
        compose.onNodeWithText("Обновления SLOI").assertExists()
        // The version text comes from BuildConfig, so it follows the build.
        compose.onNodeWithText("Установлена версия ${BuildConfig.VERSION_NAME}").assertExists()
    }

    @Test
    fun newerCompatibleReleaseIsOfferedForDownload() {
        catalog.writeText(catalogJson("notes" to listOf("Быстрее распознаётся текст", "Исправлен ввод")))
        checkUntil("Доступна версия 0.6.0")
        // 18 350 080 bytes divided by 1 000 000 is 18.35008, shown rounded to one decimal as 18,4
        // MB with a comma.
        compose.onNodeWithText("Опубликовано: 0.6.0 · 18,4 МБ").assertExists()
        compose.onNodeWithText("• Быстрее распознаётся текст").assertExists()
        compose.onNodeWithText("• Исправлен ввод").assertExists()
        compose.onNodeWithText("Скачать на сайте").assertExists()
    }

    @Test
    fun installedVersionOrMalformedCatalogOffersNoDownload() {
        // A catalog at exactly the installed versionCode is not newer, so no download is offered.
        catalog.writeText(catalogJson("versionCode" to BuildConfig.VERSION_CODE, "versionName" to BuildConfig.VERSION_NAME))
        checkUntil("Новых версий в каталоге нет")
        compose.onNodeWithText("Скачать на сайте").assertDoesNotExist()

        // Truncated JSON makes parsing fail, which the screen reports as the catalog being
        // unavailable.
        catalog.writeText(catalogJson().dropLast(1))
        checkUntil("Каталог пока недоступен", substring = true)
        // The new result replaces the previous one on screen.
        compose.onNodeWithText("Новых версий в каталоге нет").assertDoesNotExist()
    }

    private fun checkUntil(text: String, substring: Boolean = false) {
        compose.onNodeWithText("Проверить обновления").performClick()
        // The 10-second limit allows for the network round trip. Nodes are fetched without
        // asserting, so the loop can keep retrying.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        /**
         * Created once when the companion initialises and shared by every test in the class.
         */
        private val dir = Files.createTempDirectory("catalog-stub").toFile()
        private val catalog = File(dir, "latest.json")
        private lateinit var server: ReleaseCatalogServer

        /**
         * The run's settings, as the README passes them with -Dsloi.jvm: updates.example names the
         * stub's loopback address (a random one, so a stub started by hand keeps 127.0.0.1) and its
         * certificate is trusted. Both are read once per JVM, so they are set before the first name
         * lookup and the first TLS connection.
         */
        @BeforeClass
        @JvmStatic
        fun startCatalogServer() {
            // Not kotlin.random: it reads android.os.Build, which Robolectric has not set up yet here.
            val random = ThreadLocalRandom.current()
            // nextInt(1, 255) yields 1 to 254, giving an address 127.x.y.1. Every 127.* address is
            // loopback.
            server = ReleaseCatalogServer(catalog, "127.${random.nextInt(1, 255)}.${random.nextInt(1, 255)}.1", dir)
            // jdk.net.hosts.file makes the JDK resolve host names from this file instead of DNS.
            System.setProperty("jdk.net.hosts.file", server.hostsFile.path)
            System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
            // The trust store and its password must match what the server wrote.
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopCatalogServer() {
            server.close()
            // The server is closed first, then the temporary directory and everything written to
            // it are deleted.
            dir.deleteRecursively()
        }
    }
}
