/*
 * Shows a tools screen built from one snapshot of the last translated screen, taken from
 * ScreenDraftMemory when the activity is created. The Compose UI switches between two modes with
 * the showFull flag. The tools mode offers the message composer, one button per detected tracking
 * candidate and a manual parcel entry. The full mode lists each original and translated text pair.
 * Every parcel action goes through parcel(), which starts ParcelDraftActivity with extras and then
 * finishes this activity.
 */
package kz.lormerel.sloi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.lormerel.sloi.capture.CaptureDiagnosticBudget
import kz.lormerel.sloi.tracking.parcels.ScreenDraftMemory
import kz.lormerel.sloi.ui.SloiTheme

class ScreenToolsActivity : ComponentActivity() {
    companion object {
        /**
         * Kept in the companion, so every instance of this activity shares one budget and a
         * recreated activity does not get a fresh one.
         */
        private val snapshotLogBudget = CaptureDiagnosticBudget(20)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the recents thumbnail, because this screen
        // shows captured and translated screen text.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Read once per onCreate, and the composition only ever reads this fixed value. Later
        // changes in ScreenDraftMemory appear only after the activity is recreated, for example on
        // rotation.
        val snapshot = ScreenDraftMemory.snapshot()
        // Only the counts are logged, never the text itself. When tryAcquire returns false, the
        // log line is skipped and nothing else changes.
        if (snapshotLogBudget.tryAcquire()) {
            Log.i(
                "SloiParcel",
                "event=tools_snapshot candidates=${snapshot.candidates.size} translated=${snapshot.text.size}",
            )
        }
        setContent {
            SloiTheme {
                // Held with remember rather than rememberSaveable, so a configuration change drops
                // the user back into tools mode.
                var showFull by remember { mutableStateOf(false) }
                // Back leaves full-text mode first and only then closes. finishAndRemoveTask also
                // removes the task from recents. The Close button below repeats this logic, so
                // keep the two in sync.
                BackHandler { if (showFull) showFull = false else finishAndRemoveTask() }
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        TextButton(onClick = { if (showFull) showFull = false else finishAndRemoveTask() }) { Text("Закрыть") }
                        Text(
                            if (showFull) "Полный текст экрана" else "Инструменты SLOI",
                            style = MaterialTheme.typography.headlineMedium
                        )
                        if (!showFull) {
                            Text("Короткое нажатие S включает или убирает перевод. Удержание открывает эти инструменты.")
                            Button(
                                onClick = {
                                    startActivity(
                                        Intent(
                                            this@ScreenToolsActivity,
                                            MessageComposerActivity::class.java
                                        )
                                    )
                                    finish()
                                },
                                Modifier.fillMaxWidth()
                            ) { Text("Отправить сообщение") }
                            if (snapshot.candidates.isNotEmpty()) {
                                Text("Найдены возможные треки — проверьте цифры", fontWeight = FontWeight.Bold)
                                // Each candidate gets its own button. The candidate's tracking
                                // number is passed on and the description is left empty.
                                snapshot.candidates.forEach { candidate ->
                                    OutlinedButton(
                                        { parcel(snapshot, tracking = candidate.trackingNumber) },
                                        Modifier.fillMaxWidth()
                                    ) { Text("Добавить ${candidate.trackingNumber}") }
                                }
                            } else {
                                // Shown in place of the candidate list when no candidates exist.
                                // The manual button below stays available in both cases.
                                Text("Трек не распознан. Откройте доставку заказа и нажмите S или введите номер вручную.")
                            }
                            // Manual entry sends an empty tracking number and an empty
                            // description, but still passes the snapshot's source package.
                            OutlinedButton(
                                { parcel(snapshot) },
                                Modifier.fillMaxWidth()
                            ) { Text("Новая посылка вручную") }
                            OutlinedButton(
                                { showFull = true },
                                Modifier.fillMaxWidth()
                            ) { Text("Показать текст экрана") }
                            Text(
                                "Выберите трек, укажите название товара и подтвердите добавление. SLOI отправит посылку на сайт только после вашего подтверждения.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            Text("Последний переведённый экран, не вся скрытая страница. При открытии проверяется свежесть перевода. Текст не сохраняется в файлы.")
                            // An empty text list leaves only the explanation and this hint, with
                            // no cards.
                            if (snapshot.text.isEmpty()) Text("Свежего перевода нет. Вернитесь в приложение, нажмите S и дождитесь результата.")
                            // Each entry destructures into original and translated. A null
                            // translation shows as blank and gives the draft an empty description.
                            snapshot.text.forEach { (original, translated) ->
                                Card(Modifier.fillMaxWidth()) {
                                    Column(
                                        Modifier.padding(16.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Text(original, style = MaterialTheme.typography.bodyMedium)
                                        Text(translated.orEmpty(), style = MaterialTheme.typography.titleMedium)
                                        TextButton(onClick = { parcel(snapshot, description = translated.orEmpty()) }) { Text("Создать посылку") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The defaults are empty strings, so ParcelDraftActivity always receives all three extras,
     * with "" rather than a missing key when a value is unknown.
     */
    private fun parcel(snapshot: ScreenDraftMemory.Snapshot, tracking: String = "", description: String = "") {
        startActivity(
            Intent(this, ParcelDraftActivity::class.java)
                .putExtra("tracking_number", tracking)
                .putExtra("description", description)
                .putExtra("source_package", snapshot.sourcePackage)
        )
        // Finishing after the start ensures that backing out of the draft does not reopen these
        // tools with a stale snapshot.
        finish()
    }
}
