/*
 * Renders the translation composer from a ComposerState and sends every user action out through
 * the callbacks, so the screen itself keeps only its scroll position. The source field feeds
 * onSourceChange and shows a character counter. The translate button, progress bar, status and
 * error come next. Once state.chinese is non-empty, a card holds the selectable Chinese text, with
 * state.russian shown under it when present, followed by the check and copy buttons. While
 * state.busy is true, every input and action is disabled except the close button.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.lormerel.sloi.ComposableSingletonsMessageComposerActivityKt as Labels

/**
 * Russian message, its Chinese translation and the back-translation check. onBack runs the
 * back-translation; onClose leaves without copying.
 */
@Composable
fun ComposerScreen(
    state: ComposerState,
    onSourceChange: (String) -> Unit,
    onTranslate: () -> Unit,
    onBack: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This button does not check busy, so the user can always leave, even while work is
            // running.
            TextButton(onClick = onClose, content = Labels.returnWithoutCopyingLabel)
            // The "/ 1500" in the counter is fixed text, and the error flag comes from
            // state.tooLong. The field never trims the input: every keystroke reaches
            // onSourceChange, so 1600 characters show as "1600 / 1500".
            OutlinedTextField(
                value = state.source,
                onValueChange = onSourceChange,
                label = Labels.messageFieldLabel,
                isError = state.tooLong,
                supportingText = { Text("${state.source.length} / 1500") },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            )
            // Translating needs both the state's own canTranslate and no work in progress.
            Button(
                onClick = onTranslate,
                enabled = state.canTranslate && !state.busy,
                modifier = Modifier.fillMaxWidth(),
                content = Labels.translateToChineseLabel,
            )
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.status.isNotEmpty()) Text(state.status, style = MaterialTheme.typography.bodyMedium)
            // An error is shown in addition to the status, not instead of it, so both can appear
            // at once.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Everything below, including the check and copy buttons, exists only after a Chinese
            // text is present.
            if (state.chinese.isNotEmpty()) {
                Card {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The Chinese text can be selected and copied by hand, apart from the copy
                        // button.
                        SelectionContainer {
                            Text(state.chinese, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        }
                        if (state.russian.isNotEmpty()) Text(state.russian, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The check button and the copy button share the same enabling rule, canCopy and
                // not busy.
                OutlinedButton(
                    onClick = onBack,
                    enabled = state.canCopy && !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                    content = Labels.checkMeaningLabel,
                )
                Button(
                    onClick = onCopy,
                    enabled = state.canCopy && !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                    content = Labels.copyAndReturnLabel,
                )
            }
        }
    }
}
