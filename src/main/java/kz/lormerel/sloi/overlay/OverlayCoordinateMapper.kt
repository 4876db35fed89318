/*
 * Builds the scale and offset values that relate screenshot frame coordinates to the overlay
 * window. The scale is the display size over the frame size. The offset is the display origin
 * minus the overlay window's screen position.
 */
package kz.lormerel.sloi.overlay

/**
 * Maps screenshot frame coordinates to overlay window coordinates.
 */
object OverlayCoordinateMapper {
    fun create(
        frameWidth: Int,
        frameHeight: Int,
        displayLeft: Int,
        displayTop: Int,
        displayWidth: Int,
        displayHeight: Int,
        overlayScreenX: Int,
        overlayScreenY: Int,
    ): OverlayCoordinateTransform {
        // Sizes are clamped to at least 1 so a zero size cannot divide by zero. Example: a
        // 540-wide frame on a 1080-wide display gives scaleX 2.0.
        val scaleX = displayWidth.coerceAtLeast(1).toFloat() / frameWidth.coerceAtLeast(1)
        val scaleY = displayHeight.coerceAtLeast(1).toFloat() / frameHeight.coerceAtLeast(1)
        return OverlayCoordinateTransform(
            scaleX = scaleX,
            scaleY = scaleY,
            offsetX = (displayLeft - overlayScreenX).toFloat(),
            offsetY = (displayTop - overlayScreenY).toFloat(),
        )
    }
}
