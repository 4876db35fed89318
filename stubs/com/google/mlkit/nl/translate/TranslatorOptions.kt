// Stand-in for ML Kit's TranslatorOptions (not served here): a source and a target language.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(
    internal val sourceLanguage: String,
    internal val targetLanguage: String,
) {
    class Builder {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null

        fun setSourceLanguage(language: String): Builder = apply { sourceLanguage = language }

        fun setTargetLanguage(language: String): Builder = apply { targetLanguage = language }

        fun build(): TranslatorOptions = TranslatorOptions(
            checkNotNull(sourceLanguage) { "Source language not set" },
            checkNotNull(targetLanguage) { "Target language not set" },
        )
    }
}
