// Stand-in for ML Kit's TranslateRemoteModel (not served here): the translation model of one
// language; two are equal when their languages are.
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel private constructor(val language: String) : RemoteModel() {
    override fun equals(other: Any?): Boolean = other is TranslateRemoteModel && other.language == language

    override fun hashCode(): Int = language.hashCode()

    class Builder(private val language: String) {
        fun build(): TranslateRemoteModel = TranslateRemoteModel(language)
    }
}
