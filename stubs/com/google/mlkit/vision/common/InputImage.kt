// Stand-in for ML Kit's InputImage (not served here): wraps an upright Bitmap for TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** Only upright bitmaps (rotation 0) are supported by this stand-in. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // ML Kit also accepts 90, 180 and 270 here, but this stub throws for them.
            require(rotationDegrees == 0) { "Unsupported rotation $rotationDegrees: only 0 is supported" }
            return InputImage(bitmap)
        }
    }
}
