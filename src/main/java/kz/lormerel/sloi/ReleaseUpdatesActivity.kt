/*
 * Shows a screen where the user checks a release catalogue by hand, compares the result with the
 * installed build and device, and offers a browser link to the APK only when that build is both
 * newer and compatible. All screen state lives in four remembered Compose values. A click on the
 * check button resets them and runs ReleaseUpdateRepository.fetch on the IO dispatcher. That fetch
 * then fills in either the descriptor and checked flag or an error message, and loading is cleared
 * in every outcome. The result card is rebuilt on each recomposition from ReleaseUpdatePolicy, and
 * every browser launch goes through openBrowser, which reports failures into the same error state.
 */
package kz.lormerel.sloi

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.ui.SloiTheme
import kz.lormerel.sloi.updates.ReleaseDescriptor
import kz.lormerel.sloi.updates.ReleaseUpdatePolicy
import kz.lormerel.sloi.updates.ReleaseUpdateRepository
import java.util.Locale
import java.util.concurrent.CancellationException

class ReleaseUpdatesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flags 0 read only this package's own version data. longVersionCode is the number later
        // passed to isNewer, while versionName is only displayed, and orEmpty covers a null name.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersionCode = packageInfo.longVersionCode
        val currentVersionName = packageInfo.versionName.orEmpty()
        setContent {
            SloiTheme {
                // These values use remember, not rememberSaveable, so a configuration change that
                // recreates the activity drops any fetched result and the user must check again.
                val loading = remember { mutableStateOf(false) }
                val error = remember { mutableStateOf<String?>(null) }
                val release = remember { mutableStateOf<ReleaseDescriptor?>(null) }
                // checked marks that the last fetch finished without throwing. The card needs both
                // this flag and a non-null descriptor, so a result left over from an earlier check
                // is never shown as current.
                val checked = remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        TextButton({ finish() }, content = ComposableSingletonsReleaseUpdatesActivityKt.backLabel)
                        Text(
                            "Обновления SLOI",
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Установлена версия $currentVersionName",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text("Официальный сайт: updates.example")
                        Text(
                            "Проверка выполняется только по вашей кнопке. Автоматической " +
                                "загрузки или установки APK нет.",
                            style = MaterialTheme.typography.bodyMedium,
                        )

                        // The click clears all four states before launching, so an old error or
                        // card never stays visible beside a new fetch. Because the button is
                        // disabled while loading is true, fetches cannot overlap.
                        Button(
                            onClick = {
                                loading.value = true
                                error.value = null
                                release.value = null
                                checked.value = false
                                scope.launch {
                                    try {
                                        // withContext runs the fetch off the main thread and
                                        // resumes in the composition's scope, so the state writes
                                        // below happen back on that scope's dispatcher.
                                        release.value = withContext(Dispatchers.IO) {
                                            ReleaseUpdateRepository.fetch()
                                        }
                                        checked.value = true
                                    } catch (exception: CancellationException) {
                                        // Cancellation is rethrown so that when the scope is
                                        // cancelled, for example because the screen leaves
                                        // composition, it is not reported as an unavailable
                                        // catalogue.
                                        throw exception
                                    } catch (_: Exception) {
                                        // Any other failure leaves checked false and release null,
                                        // so only this message appears. The message says plainly
                                        // that a failed check does not mean the installed build is
                                        // the latest.
                                        error.value =
                                            "Каталог пока недоступен. Проверьте интернет и попробуйте позже. " +
                                                "Это не означает, что у вас последняя версия."
                                    } finally {
                                        // Runs on success, failure and cancellation alike, which
                                        // re-enables the check button in every case.
                                        loading.value = false
                                    }
                                }
                            },
                            enabled = !loading.value,
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsReleaseUpdatesActivityKt.checkUpdatesLabel,
                        )

                        // The indicator has no set value, so it animates for as long as loading is
                        // true.
                        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                        error.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }

                        val descriptor = release.value
                        // A fetch that completes but yields null sets checked yet shows no card at
                        // all.
                        if (checked.value && descriptor != null) {
                            // Both verdicts are recomputed on every recomposition from the
                            // descriptor, the installed version code, the SDK level and the
                            // device's ABI list, which Android orders from most to least
                            // preferred.
                            val newer = ReleaseUpdatePolicy.isNewer(
                                descriptor, currentVersionCode
                            )
                            val compatible = ReleaseUpdatePolicy.isCompatible(
                                descriptor,
                                Build.VERSION.SDK_INT,
                                Build.SUPPORTED_ABIS.toList(),
                            )
                            Card {
                                Column(
                                    Modifier.padding(18.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // The heading depends only on newer. An equal or older
                                    // catalogue entry reads as "no new versions", yet its size and
                                    // notes still appear below.
                                    Text(
                                        if (newer) "Доступна версия ${descriptor.versionName}"
                                        else "Новых версий в каталоге нет",
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // Sizes use decimal megabytes with one digit after the
                                    // separator, and the Russian locale uses a comma. For example,
                                    // 12,345,678 bytes divided by 1,000,000 is 12.345678, which
                                    // prints as "12,3".
                                    val sizeMb = "%.1f".format(
                                        Locale.forLanguageTag("ru"),
                                        descriptor.sizeBytes / 1_000_000.0,
                                    )
                                    Text(
                                        "Опубликовано: ${descriptor.versionName} · $sizeMb МБ"
                                    )
                                    // The warning appears only for a newer build that fails the
                                    // compatibility check. An incompatible build that is not newer
                                    // gets no warning, since no install is offered for it.
                                    if (newer && !compatible) {
                                        Text(
                                            "Этот APK не подходит вашему устройству. Не устанавливайте " +
                                                "его: нужна совместимая сборка.",
                                            color = MaterialTheme.colorScheme.error,
                                        )
                                    }
                                    descriptor.notes.forEach {
                                        Text("• $it", style = MaterialTheme.typography.bodyMedium)
                                    }
                                    // The download action appears only when both checks pass. It
                                    // hands apkUrl to the browser, and the app itself downloads
                                    // nothing.
                                    if (newer && compatible) {
                                        Button(
                                            onClick = {
                                                openBrowser(error, descriptor.apkUrl)
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            content = ComposableSingletonsReleaseUpdatesActivityKt.downloadOnSiteLabel,
                                        )
                                        Text(
                                            "Откроется браузер. После скачивания Android отдельно " +
                                                "попросит подтвердить установку. Старую SLOI удалять не нужно: " +
                                                "устанавливайте обновление поверх неё.",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }

                        // The site button is shown in every state, including before any check and
                        // after an error, and any launch failure lands in the same error text.
                        OutlinedButton(
                            onClick = { openBrowser(error, ReleaseUpdatePolicy.WEBSITE) },
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsReleaseUpdatesActivityKt.openSiteLabel,
                        )
                        Text(
                            "Контрольная сумма в каталоге описывает файл на сайте. SLOI не " +
                                "скачивает APK самостоятельно и не выдаёт это за проверку скачанного " +
                                "файла; подпись обновления проверяет Android.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed URL. runCatching catches whatever startActivity
     * throws, such as ActivityNotFoundException when no app can handle the link, and writes a
     * fixed message into the shared error state. That message shows under the check button until
     * the next check clears it.
     */
    private fun openBrowser(error: MutableState<String?>, url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                error.value = "Не удалось открыть браузер. Адрес сайта: updates.example"
            }
    }
}
