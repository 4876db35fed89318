// Stand-in for ML Kit's Text (not served here): recognized text as blocks of lines of elements
// (words), each with its bounding box in bitmap pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Unlike ML Kit's, Text and TextBlock here have no text property.
 */
class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(
        val text: String,
        val boundingBox: Rect?,
        /** Mean of the elements' confidences, in 0..1. */
        val confidence: Float,
        val elements: List<Element>,
    )

    class Element internal constructor(val text: String, val boundingBox: Rect?)
}
