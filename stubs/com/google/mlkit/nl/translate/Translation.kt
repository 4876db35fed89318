// Stand-in for ML Kit's Translation (not served here): creates the stand-in Translator.
package com.google.mlkit.nl.translate

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
