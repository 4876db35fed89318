/*
 * Carries a screenshot together with the screen rectangle it covers and the overlay canvas size,
 * and maps bitmap-pixel rectangles into canvas coordinates. The bitmap size is stored at
 * construction, so mapping never reads the bitmap and still works after it is recycled.
 */
package kz.lormerel.sloi.service

import android.graphics.Bitmap
import android.graphics.Rect

data class CapturedScreen(
    val bitmap: Bitmap,
    val contentBounds: Rect,
    val canvasWidth: Int,
    val canvasHeight: Int,
    private val bitmapWidth: Int = bitmap.width,
    private val bitmapHeight: Int = bitmap.height,
) {
    /**
     * Scales by contentBounds size over bitmap size, then offsets by the contentBounds origin.
     * Example: contentBounds (0, 100, 540, 1060) and a 1080×1920 bitmap give a scale of 0.5, so
     * (200, 400, 600, 500) maps to (100, 300, 300, 350).
     */
    fun mapToCanvas(local: Rect): Rect {
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return Rect(local)
        val horizontalScale = contentBounds.width() / bitmapWidth.toFloat()
        val verticalScale = contentBounds.height() / bitmapHeight.toFloat()
        return Rect(
            contentBounds.left + (local.left * horizontalScale).toInt(),
            contentBounds.top + (local.top * verticalScale).toInt(),
            contentBounds.left + (local.right * horizontalScale).toInt(),
            contentBounds.top + (local.bottom * verticalScale).toInt(),
        )
    }
}
