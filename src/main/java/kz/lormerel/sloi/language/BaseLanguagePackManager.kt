/*
 * Singleton that publishes translation-pack state through a StateFlow. refresh asks ML Kit which
 * translate models are downloaded and keeps only the two bases. download then starts one ML Kit
 * download per missing base and folds each result into the state, ending when the last one
 * completes. The checking and downloading flags keep operations from overlapping, and a download
 * needs a finished check first. Failures become a user-facing message rather than an exception.
 */
package kz.lormerel.sloi.language

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Inspects and downloads exactly the Chinese and Russian translation bases.
 */
object BaseLanguagePackManager {
    val LANGUAGES = setOf("zh", "ru")

    private val _state = MutableStateFlow(BaseLanguagePackState())
    val state: StateFlow<BaseLanguagePackState> = _state.asStateFlow()

    private val modelManager: RemoteModelManager
        get() = RemoteModelManager.getInstance()

    fun refresh() {
        // Ignored while another check or a download is running.
        if (_state.value.checking || _state.value.downloading) return
        _state.value = _state.value.copy(checking = true, errorMessage = null)
        try {
            // The listeners fire later; until one does, the state stays checking, which blocks
            // further refreshes and downloads.
            modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models ->
                    val downloaded = models.map { it.language }
                        .filter(LANGUAGES::contains).toSet()
                    _state.value = _state.value.copy(
                        checking = false,
                        checked = true,
                        downloaded = downloaded,
                        errorMessage = null
                    )
                }
                .addOnFailureListener { checkFailed() }
        } catch (_: Exception) {
            // A synchronous throw is handled the same way as a failed task.
            checkFailed()
        }
    }

    /**
     * checked and downloaded are left as they were, so an earlier successful check still allows a
     * download.
     */
    private fun checkFailed() {
        _state.value = _state.value.copy(
            checking = false,
            errorMessage = "Не удалось проверить пакеты. Нажмите «Проверить ещё раз»."
        )
    }

    fun download(context: Context, wifiOnly: Boolean) {
        val current = _state.value
        // Requires a finished check, so that the set of missing languages comes from known
        // downloads.
        if (current.downloading || current.checking || !current.checked) return
        // For example, if downloaded is {"ru"}, then missing is {"zh"}.
        val missing = LANGUAGES - current.downloaded
        if (missing.isEmpty()) return

        if (wifiOnly) {
            val capabilities = try {
                context.getSystemService(ConnectivityManager::class.java)
                    ?.let { it.getNetworkCapabilities(it.activeNetwork) }
            } catch (_: Throwable) { null }
            // No ConnectivityManager, no active network, or a lookup that throws all count as not
            // on Wi‑Fi; only the message is set, and downloading stays false.
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                _state.value = current.copy(
                    errorMessage = "Подключитесь к Wi‑Fi или явно разрешите загрузку через любую сеть."
                )
                return
            }
        }

        _state.value = current.copy(
            downloading = true,
            downloadWifiOnly = wifiOnly,
            errorMessage = null
        )
        // requireWifi makes ML Kit itself wait for Wi‑Fi, in addition to the check above.
        val conditions = DownloadConditions.Builder()
            .also { builder -> if (wifiOnly) builder.requireWifi() }
            .build()
        // Shared by every completion callback of this call; downloading is cleared only when the
        // counter reaches zero.
        var remaining = missing.size
        var failed = false

        fun complete(language: String, success: Boolean) {
            if (success) {
                // Reads the current state value each time, so languages finished earlier are kept.
                _state.value = _state.value.copy(
                    downloaded = _state.value.downloaded + language
                )
            } else {
                failed = true
            }
            // With two missing bases, the first completion leaves 1 and the second reaches 0; if
            // either failed, the error message is set.
            if (--remaining == 0) {
                _state.value = _state.value.copy(
                    downloading = false,
                    errorMessage = if (failed) {
                        "Не все пакеты скачались. Проверьте интернет и свободное место, " +
                            "затем повторите загрузку. Уже скачанные пакеты сохранены."
                    } else {
                        null
                    }
                )
            }
        }

        missing.forEach { language ->
            try {
                modelManager.download(
                    TranslateRemoteModel.Builder(language).build(),
                    conditions
                ).addOnCompleteListener { task ->
                    complete(language, task.isSuccessful)
                }
            } catch (_: Exception) {
                // A download call that throws counts as a failure, so the counter still reaches
                // zero.
                complete(language, false)
            }
        }
    }
}
