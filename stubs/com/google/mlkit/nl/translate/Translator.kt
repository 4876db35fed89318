// Stand-in for ML Kit's Translator (not served here): hands the text back unchanged. Downloading
// records the source and target models in RemoteModelManager; a closed translator fails its tasks.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    @Volatile
    private var closed = false

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        if (closed) return Tasks.forException(closedError())
        val manager = RemoteModelManager.getInstance()
        return Tasks.whenAll(
            listOf(options.sourceLanguage, options.targetLanguage).map { language ->
                manager.download(TranslateRemoteModel.Builder(language).build(), conditions)
            },
        )
    }

    /**
     * ML Kit's translate fails until both models are downloaded, but this one succeeds without any
     * prior downloadModelIfNeeded call.
     */
    fun translate(text: String): Task<String> =
        if (closed) Tasks.forException(closedError()) else Tasks.forResult(text)

    override fun close() {
        closed = true
    }

    private fun closedError() = IllegalStateException("Translator is closed")
}
