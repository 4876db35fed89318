package kz.lormerel.sloi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.lormerel.sloi.state.RuntimePhase
import kz.lormerel.sloi.state.RuntimeSnapshot

/**
 * The launcher's whole UI. Start is offered while no session runs; a start in progress or a running
 * session offers Stop, a session stuck in ERROR the stronger force stop instead.
 */
@Composable
fun HomeScreen(
    runtime: RuntimeSnapshot,
    autoRefresh: Boolean,
    projectionCanManage: Boolean,
    startInProgress: Boolean,
    overlayGranted: Boolean,
    notificationGranted: Boolean,
    onAutoRefreshChanged: (Boolean) -> Unit,
    onStart: () -> Unit,
    onOverlayIssuePrimary: () -> Unit,
    onNotificationIssuePrimary: () -> Unit,
    onOpenTracking: () -> Unit,
    onOpenLanguagePacks: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenParcelTools: () -> Unit,
    onOpenMessageTools: () -> Unit,
    onOpenScreenTools: () -> Unit,
    onStop: () -> Unit,
    onForceStop: () -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(content = brandHeaderItem)
            item {
                Card {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Pill(
                            when (runtime.phase) {
                                RuntimePhase.STOPPED -> "Выключен"
                                RuntimePhase.PREPARING -> "Подготовка"
                                RuntimePhase.READY -> "Готов"
                                RuntimePhase.CAPTURING -> "Захват экрана"
                                RuntimePhase.RECOGNIZING -> "Распознавание"
                                RuntimePhase.TRANSLATING -> "Перевод"
                                RuntimePhase.SHOWING -> "Перевод показан"
                                RuntimePhase.ERROR -> "Ошибка"
                            },
                            if (runtime.phase == RuntimePhase.ERROR) SloiColors.Error else SloiColors.Mint,
                        )
                        Text(runtime.detail, style = MaterialTheme.typography.titleMedium)
                        if (runtime.translatedBlocks > 0) Text("Переведено блоков: ${runtime.translatedBlocks}", color = SloiColors.Muted)
                        if (!runtime.sessionActive) {
                            Button(onClick = onStart, enabled = !startInProgress, modifier = Modifier.fillMaxWidth()) {
                                Text(if (startInProgress) "Запускаем…" else "Запустить переводчик")
                            }
                        }
                        if (runtime.sessionActive && runtime.phase == RuntimePhase.ERROR) {
                            Button(
                                onClick = onForceStop,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                                content = finishFaultySessionLabel,
                            )
                        } else if (runtime.sessionActive || startInProgress) {
                            OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth(), content = stopTranslatorLabel)
                        }
                    }
                }
            }
            item {
                Card {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val on = ButtonDefaults.buttonColors()
                            val off = ButtonDefaults.filledTonalButtonColors()
                            Button({ onAutoRefreshChanged(true) }, Modifier.weight(1f), colors = if (autoRefresh) on else off, content = autoModeLabel)
                            Button({ onAutoRefreshChanged(false) }, Modifier.weight(1f), colors = if (autoRefresh) off else on, content = onTapModeLabel)
                        }
                        Text(
                            if (!projectionCanManage) "На Android 10–13 доступен захват всего экрана и перевод по нажатию S. После прокрутки уберите перевод и нажмите S снова."
                            else if (autoRefresh) "SLOI проверит, можно ли обновлять перевод без захвата собственного слоя. Если нельзя, останется перевод по нажатию S."
                            else "Перевод по нажатию S. После прокрутки уберите перевод и нажмите S снова.",
                            color = SloiColors.Muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        PermissionRow("Поверх других приложений", overlayGranted, onOverlayIssuePrimary)
                        PermissionRow("Уведомление SLOI", notificationGranted, onNotificationIssuePrimary)
                    }
                }
            }
            item { Button(onClick = onOpenMessageTools, modifier = Modifier.fillMaxWidth(), content = writeChineseLabel) }
            item { OutlinedButton(onClick = onOpenParcelTools, modifier = Modifier.fillMaxWidth(), content = myParcelsLabel) }
            item { OutlinedButton(onClick = onOpenScreenTools, modifier = Modifier.fillMaxWidth(), content = toolsLabel) }
            item { OutlinedButton(onClick = onOpenTracking, modifier = Modifier.fillMaxWidth(), content = configureSiteLabel) }
            item { OutlinedButton(onClick = onOpenLanguagePacks, modifier = Modifier.fillMaxWidth(), content = languagePacksLabel) }
            item { OutlinedButton(onClick = onOpenUpdates, modifier = Modifier.fillMaxWidth(), content = updatesLabel) }
            item(content = demoCardItem)
            item {
                val uriHandler = LocalUriHandler.current
                Card(
                    onClick = { uriHandler.openUri("https://shop.example/") },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2D2350)),
                    content = shopCardContent,
                )
            }
            item(content = privacyCardItem)
            item(content = versionFooterItem)
        }
    }
}

@Composable
private fun PermissionRow(title: String, granted: Boolean, onAllow: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        if (granted) Text("✓ Разрешено", color = SloiColors.Mint, style = MaterialTheme.typography.labelMedium) else TextButton(onClick = onAllow, content = allowLabel)
    }
}

@Composable
internal fun BrandHeader() {
    Column {
        Text("SLOI", color = SloiColors.Mint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        Text("Перевод китайского текста на экране", color = SloiColors.Muted)
    }
}

@Composable
internal fun DemoCard() {
    Card(colors = CardDefaults.cardColors(containerColor = SloiColors.LightBackground), content = demoCardContent)
}

@Composable
internal fun PrivacyCard() {
    Card(colors = CardDefaults.cardColors(containerColor = SloiColors.SurfaceRaised), content = privacyCardContent)
}

@Composable
internal fun Pill(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.16f)) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}
