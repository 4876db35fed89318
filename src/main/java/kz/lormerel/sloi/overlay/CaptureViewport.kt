/*
 * A rectangle in display pixels, given as a left/top origin plus a size.
 */
package kz.lormerel.sloi.overlay

data class CaptureViewport(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
