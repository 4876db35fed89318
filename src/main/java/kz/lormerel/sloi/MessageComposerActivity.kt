/*
 * Lets the user write a message in Russian, translate it into Chinese with ML Kit's on-device
 * translator, optionally translate the Chinese back into Russian to check its meaning, and then
 * copy the Chinese to the clipboard and leave. The Compose screen reads a single observable
 * ComposerState and reports user actions through callbacks. Translation runs in stages: translate,
 * then translator, then downloadModelIfNeeded, then translateReady. Any failure is routed through
 * fail. Every asynchronous result is checked against requestEpoch through isCurrent, so only the
 * latest request can change the state.
 */
package kz.lormerel.sloi

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Bundle
import android.os.PersistableBundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kz.lormerel.sloi.ui.SloiTheme

class MessageComposerActivity : ComponentActivity() {
    // Bumped on every new request or exit so that stale translation callbacks are ignored.
    private var requestEpoch = 0
    private var closed = false
    private var forwardTranslator: Translator? = null
    private var reverseTranslator: Translator? = null
    private var state by mutableStateOf(ComposerState())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots, screen recordings and non-secure
        // displays, because it shows the message text.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A system back press leaves the screen in the same way as onClose, so pending callbacks
        // are invalidated.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = returnToChat()
        })
        setContent {
            SloiTheme {
                ComposerScreen(
                    state = state,
                    onSourceChange = { value ->
                        requestEpoch++
                        state = ComposerState(value)
                    },
                    onTranslate = { translate(false) },
                    onBack = { translate(true) },
                    onCopy = ::copyAndReturn,
                    onClose = ::returnToChat,
                )
            }
        }
    }

    private fun translate(reverse: Boolean) {
        // The busy flag stops two requests from overlapping. A reverse check needs canCopy, and a
        // forward translation needs canTranslate.
        if (closed || state.busy || (reverse && !state.canCopy) || (!reverse && !state.canTranslate)) return
        // The reverse check translates the current Chinese output. The forward path sends the
        // trimmed source.
        val input = if (reverse) state.chinese else state.source.trim()
        // The request number is claimed before anything asynchronous starts, so every callback
        // below can compare against it.
        val request = requestEpoch + 1
        requestEpoch = request
        // A forward run clears the earlier Chinese result and its recorded source. A reverse run
        // keeps both and clears only the Russian check.
        state = state.copy(
            chinese = if (reverse) state.chinese else "",
            translatedSource = if (reverse) state.translatedSource else null,
            russian = "",
            busy = true,
            status = "Подготавливаем языки. Если они ещё не загружены, потребуется интернет…",
            error = null,
        )
        val translator = try {
            translator(reverse)
        } catch (_: Exception) {
            // The request was claimed just above and is still current, so this error is shown
            // unless the screen is closing.
            fail(request, "Не удалось запустить переводчик. Повторите попытку.")
            return
        }
        try {
            // Default conditions place no network-type restriction on the first model download.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build())
                .addOnSuccessListener {
                    if (!isCurrent(request)) return@addOnSuccessListener
                    state = state.copy(
                        status = if (reverse) {
                            "Проверяем смысл по-русски…"
                        } else {
                            "Переводим на китайский…"
                        },
                    )
                    translateReady(translator, input, reverse, request)
                }
                .addOnFailureListener {
                    fail(
                        request,
                        "Не удалось подготовить языки. Для первой загрузки проверьте интернет и свободное место, затем повторите попытку.",
                    )
                }
        } catch (_: Exception) {
            fail(request, "Не удалось подготовить языки. Повторите попытку.")
        }
    }

    private fun translateReady(
        translator: Translator,
        input: String,
        reverse: Boolean,
        request: Int,
    ) {
        try {
            translator.translate(input)
                .addOnSuccessListener { output ->
                    if (!isCurrent(request)) return@addOnSuccessListener
                    // A blank result is treated as a failure, so the user is never offered an
                    // empty message to copy.
                    if (output.isBlank()) {
                        fail(request, "Переводчик вернул пустой текст. Повторите попытку или измените сообщение.")
                        return@addOnSuccessListener
                    }
                    state = if (reverse) {
                        state.copy(
                            russian = output,
                            busy = false,
                            status = "",
                            error = null,
                        )
                    } else {
                        state.copy(
                            chinese = output,
                            translatedSource = input,
                            russian = "",
                            busy = false,
                            status = "",
                            error = null,
                        )
                    }
                }
                .addOnFailureListener {
                    fail(request, "Не удалось перевести сообщение. Повторите попытку.")
                }
        } catch (_: Exception) {
            fail(request, "Не удалось перевести сообщение. Повторите попытку.")
        }
    }

    /**
     * Each direction gets one client, created lazily and reused until onDestroy closes it.
     */
    private fun translator(reverse: Boolean): Translator {
        val cached = if (reverse) reverseTranslator else forwardTranslator
        if (cached != null) return cached
        return Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(if (reverse) TranslateLanguage.CHINESE else TranslateLanguage.RUSSIAN)
                .setTargetLanguage(if (reverse) TranslateLanguage.RUSSIAN else TranslateLanguage.CHINESE)
                .build(),
        ).also { created ->
            if (reverse) reverseTranslator = created else forwardTranslator = created
        }
    }

    /**
     * A result is current only while the activity is open and not finishing, and only if no newer
     * request, edit or exit has changed the epoch.
     */
    private fun isCurrent(request: Int) = !closed && !isFinishing && request == requestEpoch

    private fun fail(request: Int, message: String) {
        if (isCurrent(request)) {
            // Clearing busy re-enables the actions so the user can retry.
            state = state.copy(busy = false, status = "", error = message)
        }
    }

    private fun copyAndReturn() {
        if (closed || state.busy || !state.canCopy) return
        try {
            // A missing service makes checkNotNull throw, and the catch below turns that into an
            // on-screen error.
            val clipboard = checkNotNull(getSystemService(ClipboardManager::class.java)) {
                "Clipboard service is unavailable"
            }
            ClipData.newPlainText("Сообщение на китайском", state.chinese).apply {
                description.extras = PersistableBundle().apply {
                    // The sensitive flag asks the system to hide the copied text in clipboard
                    // previews.
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
                clipboard.setPrimaryClip(this)
            }
        } catch (_: Exception) {
            // On failure the user stays on this screen, and the Chinese text is still available to
            // copy again.
            state = state.copy(error = "Не удалось скопировать сообщение. Попробуйте ещё раз.")
            return
        }
        Toast.makeText(
            this,
            "Скопировано. Вставьте сообщение в чат и отправьте его.",
            Toast.LENGTH_LONG,
        ).show()
        // The screen is left only after a successful copy.
        returnToChat()
    }

    private fun returnToChat() {
        // The epoch is bumped before finishing so that callbacks arriving before onDestroy are
        // ignored. When this activity is the task root, the whole task is removed rather than only
        // this activity.
        requestEpoch++
        if (isTaskRoot) finishAndRemoveTask() else finish()
    }

    override fun onDestroy() {
        // The closed flag is set first, so any callback that runs after this point fails the
        // isCurrent check.
        closed = true
        requestEpoch++
        forwardTranslator?.close()
        reverseTranslator?.close()
        forwardTranslator = null
        reverseTranslator = null
        // Resetting the state drops the message texts held in it.
        state = ComposerState()
        super.onDestroy()
    }
}
