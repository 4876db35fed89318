/*
 * Translates OCR region text from Chinese to Russian on the device, using the glossary or a
 * 256-entry cache where it can. prepare moves the model through NOT_READY, DOWNLOADING and READY
 * under lock, so one download serves every caller that arrives meanwhile. translate answers cached
 * regions directly, sends the rest to the model in parallel and reports once, in input order,
 * after the last reply. After close, waiters are dropped and late replies are ignored.
 */
package kz.lormerel.sloi.translation

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.ocr.ScriptClassifier

class OnDeviceTranslator : AutoCloseable {
    private val translator: Translator = Translation.getClient(
        TranslatorOptions.Builder()
            .setSourceLanguage(TranslateLanguage.CHINESE)
            .setTargetLanguage(TranslateLanguage.RUSSIAN)
            .build()
    )

    // Access-ordered, so the least recently used entry is evicted first.
    private val cache = object : LinkedHashMap<String, String>(128, 0.75f, true) {
        // This is checked after each insert, so the map holds at most 256 entries once a put
        // returns.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
            return size > MAX_CACHE_ENTRIES
        }
    }
    /**
     * Guards closed, modelState and modelWaiters, while cache is locked on its own monitor.
     */
    private val lock = Any()
    private var closed = false
    private var modelState = ModelState.NOT_READY
    private val modelWaiters = mutableListOf<ModelWaiter>()

    fun prepare(onReady: () -> Unit, onError: (Exception) -> Unit) {
        synchronized(lock) {
            if (closed) {
                onError(IllegalStateException("Translator is closed"))
                return
            }
            when (modelState) {
                // onReady runs on the calling thread while lock is still held.
                ModelState.READY -> {
                    onReady()
                    return
                }
                ModelState.DOWNLOADING -> {
                    modelWaiters += ModelWaiter(onReady, onError)
                    return
                }
                // Only this branch leaves the lock to start a download, and later callers queue
                // behind it.
                ModelState.NOT_READY -> {
                    modelState = ModelState.DOWNLOADING
                    modelWaiters += ModelWaiter(onReady, onError)
                }
            }
        }

        val conditions = DownloadConditions.Builder().build()
        translator.downloadModelIfNeeded(conditions)
            .addOnSuccessListener {
                // Waiters are copied and cleared under lock, then called after it is released.
                val waiters = synchronized(lock) {
                    // If close ran during the download, queued waiters are dropped without any
                    // callback.
                    if (closed) {
                        modelWaiters.clear()
                        return@addOnSuccessListener
                    }
                    modelState = ModelState.READY
                    modelWaiters.toList().also { modelWaiters.clear() }
                }
                waiters.forEach { it.onReady() }
            }
            .addOnFailureListener { error ->
                val waiters = synchronized(lock) {
                    if (closed) {
                        modelWaiters.clear()
                        return@addOnFailureListener
                    }
                    // Returning to NOT_READY lets the next prepare start a fresh download.
                    modelState = ModelState.NOT_READY
                    modelWaiters.toList().also { modelWaiters.clear() }
                }
                waiters.forEach { it.onError(error) }
            }
    }

    fun translate(
        regions: List<OcrRegion>,
        onSuccess: (List<String>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        if (regions.isEmpty()) {
            onSuccess(emptyList())
            return
        }

        // Slots are filled by index, so the output order matches regions whatever order the
        // replies come in.
        val results = Array<String?>(regions.size) { null }
        val regionsToTranslate = mutableListOf<Int>()

        regions.forEachIndexed { index, region ->
            val source = region.sourceText.trim()
            // The glossary wins over the cache, and both are keyed by the trimmed text.
            val cached = MarketplaceGlossary.lookup(source)
                ?: synchronized(cache) { cache[source] }
            if (cached != null) results[index] = cached else regionsToTranslate.add(index)
        }

        // When every region is resolved here, the model is never prepared or called.
        if (regionsToTranslate.isEmpty()) {
            onSuccess(List(regions.size) { results[it] ?: "" })
            return
        }

        prepare(
            onReady = {
                if (isClosed()) return@prepare
                val remaining = AtomicInteger(regionsToTranslate.size)
                val firstError = AtomicReference<Exception?>(null)

                regionsToTranslate.forEach { index ->
                    val source = regions[index].sourceText.trim()
                    translator.translate(source)
                        .addOnCompleteListener { task ->
                            if (isClosed()) return@addOnCompleteListener
                            // A result that the sanitizer rejects, or that still contains Han
                            // characters, falls back to the source text.
                            val translated = if (task.isSuccessful) {
                                val raw = MarketplaceGlossary.polish(task.result.orEmpty()).trim()
                                RussianOutputSanitizer.clean(raw)?.takeUnless(ScriptClassifier::containsHan) ?: source
                            } else {
                                // Only the first failure is kept, and the failed region keeps its
                                // source text.
                                firstError.compareAndSet(null, task.exception ?: IllegalStateException("Translation failed"))
                                source
                            }
                            // Fallbacks are not cached, so a later call tries those regions again.
                            if (translated != source) {
                                synchronized(cache) { cache[source] = translated }
                            }
                            results[index] = translated

                            // The reply that brings the counter to zero reports once, for example
                            // 3→2→1→0 for three regions.
                            if (remaining.decrementAndGet() == 0) {
                                // Any slot still null falls back to the untrimmed source text.
                                val final = results.mapIndexed { i, result -> result ?: regions[i].sourceText }
                                val anyTranslated = final.indices.any {
                                    final[it].trim() != regions[it].sourceText.trim()
                                }
                                val error = firstError.get()
                                // onError is used only when nothing differs from its source and
                                // some call failed. One success among failures still gives
                                // onSuccess.
                                if (!anyTranslated && error != null) onError(error) else onSuccess(final)
                            }
                        }
                }
            },
            onError = onError
        )
    }

    private fun isClosed(): Boolean = synchronized(lock) { closed }

    override fun close() {
        synchronized(lock) {
            // A repeated close returns at once.
            if (closed) return
            closed = true
            modelWaiters.clear()
        }
        synchronized(cache) { cache.clear() }
        // The translator is closed after closed is set, so replies that arrive later see it and
        // return.
        translator.close()
    }

    private enum class ModelState { NOT_READY, DOWNLOADING, READY }

    private data class ModelWaiter(
        val onReady: () -> Unit,
        val onError: (Exception) -> Unit
    )

    private companion object {
        const val MAX_CACHE_ENTRIES = 256
    }
}
