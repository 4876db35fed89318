// Stand-in for ML Kit's TextRecognition (not served here): creates the tesseract-backed
// TextRecognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    /**
     * ML Kit's getClient takes any script's options, but this one takes only Chinese.
     */
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer =
        TextRecognizer(options.tesseractLanguage)
}
