// Stand-in for ML Kit's ChineseTextRecognizerOptions (not served here): selects tesseract's
// simplified Chinese model (chi_sim).
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    internal val tesseractLanguage = "chi_sim"

    /**
     * This Builder has no setExecutor, unlike ML Kit's.
     */
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
