// Stand-in for ML Kit's TranslateLanguage (not served here): the language tags the app uses.
package com.google.mlkit.nl.translate

object TranslateLanguage {
    const val CHINESE = "zh"
    const val RUSSIAN = "ru"
}
