/*
 * Holds one text region and its Rect; confidence and block id default to null.
 */
package kz.lormerel.sloi.model

import android.graphics.Rect

data class OcrRegion(
    val id: Long,
    val sourceText: String,
    val bounds: Rect,
    val confidence: Float? = null,
    val sourceLineCount: Int = 1,
    val sourceBlockId: Long? = null,
)
