/*
 * Maps frame coordinates to overlay coordinates: each axis is scaled, then shifted by its offset.
 */
package kz.lormerel.sloi.overlay

data class OverlayCoordinateTransform(
    val scaleX: Float,
    val scaleY: Float,
    val offsetX: Float,
    val offsetY: Float
) {
    fun mapX(frameX: Float): Float = offsetX + frameX * scaleX
    fun mapY(frameY: Float): Float = offsetY + frameY * scaleY
}
