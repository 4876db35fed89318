/*
 * Pairs source and translated text with bounds, two colors and a complex-background flag;
 * textBounds defaults to null.
 */
package kz.lormerel.sloi.model

import android.graphics.Rect

data class RenderRegion(
    val id: Long,
    val sourceText: String,
    val translatedText: String,
    val bounds: Rect,
    val backgroundColor: Int,
    val foregroundColor: Int,
    val complexBackground: Boolean,
    val sourceLineCount: Int = 1,
    val textBounds: Rect? = null,
)
