/*
 * Shows whether the base Chinese and Russian translation models held by BaseLanguagePackManager
 * are on the device, and lets the user re-check them or start a download over Wi‑Fi or, after a
 * confirmation dialog, over any network. Every label, progress bar and button state is derived
 * from the manager's state, which the screen only reads and never changes directly. It acts on the
 * manager only through refresh and download. A status check runs when the content first composes
 * and again on every resume, so a model installed while the user was away shows up on return.
 */
package kz.lormerel.sloi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kz.lormerel.sloi.language.BaseLanguagePackManager
import kz.lormerel.sloi.ui.SloiTheme

class LanguagePacksActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SloiTheme {
                // collectAsState on the manager's StateFlow triggers recomposition on each new
                // state, so all the reads of state.value below always see the latest snapshot.
                val state = BaseLanguagePackManager.state.collectAsState()
                // Held with remember only, so the dialog goes back to closed whenever the activity
                // is recreated.
                val showCellularDialog = remember { mutableStateOf(false) }
                // The Unit key makes this effect run once per composition entry rather than on
                // every recomposition. The direct refresh call covers the first check, and the
                // observer handles later ON_RESUME events.
                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) BaseLanguagePackManager.refresh()
                    }
                    lifecycle.addObserver(observer)
                    BaseLanguagePackManager.refresh()
                    // Removing the observer when the composition leaves keeps the lambda from
                    // staying registered on the activity lifecycle.
                    onDispose { lifecycle.removeObserver(observer) }
                }
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        TextButton(onClick = { finish() }) { Text("Назад") }
                        Text("Языковые пакеты", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        Text(
                            "Небольшое приложение — языки отдельно. Скачанные модели работают на телефоне без интернета.",
                        )

                        Card {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("Базовый · 中文 ↔ Русский", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                Text(
                                    "Для перевода экрана и ответов продавцу. Эти же два пакета используются в обоих направлениях.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Both rows share the same check and download flags. They differ
                                // only in whether their code is in state.downloaded.
                                listOf("zh" to "Китайский", "ru" to "Русский").forEach { (code, label) ->
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Text(label)
                                        // The first matching branch wins. For example, with zh
                                        // downloaded and a check running, zh shows the downloaded
                                        // mark while ru shows the checking text. With checked
                                        // true, checking false and downloading true, ru shows the
                                        // waiting text. A running check takes precedence over the
                                        // not-yet-checked text.
                                        Text(
                                            if (code in state.value.downloaded) "✓ Скачан"
                                            else if (state.value.checking) "Проверяем…"
                                            else if (!state.value.checked) "Не проверен"
                                            else if (state.value.downloading) "Ожидает / загрузка…"
                                            else "Не скачан",
                                            color = if (code in state.value.downloaded) MaterialTheme.colorScheme.primary
                                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                Text("Ориентировочно 30 МБ на язык, около 60 МБ для двух. Фактический размер зависит от версии Google ML Kit; точный прогресс SDK не сообщает.", style = MaterialTheme.typography.bodySmall)
                                Text("Источник базовых моделей — Google ML Kit. Они не встроены в APK. Распознавание китайских символов уже входит в приложение.", style = MaterialTheme.typography.bodySmall)
                                // The bar is indeterminate because no progress fraction is read
                                // from the state. It shows during both a status check and a
                                // download.
                                if (state.value.checking || state.value.downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
                                // While downloading, the hint depends on which network mode the
                                // download started with. The ready message appears only when no
                                // download is in progress.
                                if (state.value.downloading) {
                                    Text(
                                        if (state.value.downloadWifiOnly) "Загрузка или ожидание Wi‑Fi. Не запускайте её повторно — установленная модель появится в списке автоматически."
                                        else "Загрузка через доступную сеть. Может расходоваться мобильный трафик.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else if (state.value.ready) {
                                    Text("Готово: базовый перевод доступен офлайн.", color = MaterialTheme.colorScheme.primary)
                                }
                                // Any error message is shown regardless of the other flags. It
                                // stays visible for as long as the manager keeps it in the state.
                                state.value.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                // Both download buttons disappear once the pack is ready. They are
                                // enabled only after a check has finished and while neither a
                                // check nor a download is running, which stops a second download
                                // from being started over the first.
                                if (!state.value.ready) {
                                    Button(
                                        onClick = { BaseLanguagePackManager.download(applicationContext, wifiOnly = true) },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = state.value.checked && !state.value.checking && !state.value.downloading,
                                    ) { Text("Скачать базовый пакет через Wi‑Fi") }
                                    // This button only opens the confirmation dialog. A cellular
                                    // download starts only from the dialog's confirm button.
                                    OutlinedButton(
                                        onClick = { showCellularDialog.value = true },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = state.value.checked && !state.value.checking && !state.value.downloading,
                                    ) { Text("Скачать через мобильный интернет") }
                                }
                                // Manual re-check is blocked while a check or download is in
                                // progress. It stays available after the pack is ready.
                                TextButton(
                                    onClick = { BaseLanguagePackManager.refresh() },
                                    enabled = !state.value.checking && !state.value.downloading,
                                ) { Text("Проверить статус") }
                            }
                        }

                        Card {
                            Text(
                                "Продавец: корейский, английский, японский.\nGoogle ML Kit поддерживает эти языки уже с китайской парой.",
                                Modifier.padding(18.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        Text(
                            "Удаление используемых моделей здесь отключено, чтобы случайно не прервать перевод. Никакие платные услуги этим экраном не подключаются.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The dialog sits outside the Surface but inside the theme. Confirming closes it
                // before calling download with wifiOnly false. Dismissing it or pressing cancel
                // only clears the flag.
                if (showCellularDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showCellularDialog.value = false },
                        title = { Text("Скачать через мобильный интернет?") },
                        text = { Text("ML Kit скачает ориентировочно 60 МБ для обоих языков. Это может списать деньги или исчерпать лимит тарифа.") },
                        confirmButton = {
                            TextButton(onClick = {
                                showCellularDialog.value = false
                                BaseLanguagePackManager.download(applicationContext, wifiOnly = false)
                            }) { Text("Скачать") }
                        },
                        dismissButton = { TextButton(onClick = { showCellularDialog.value = false }) { Text("Отмена") } },
                    )
                }
            }
        }
    }
}
