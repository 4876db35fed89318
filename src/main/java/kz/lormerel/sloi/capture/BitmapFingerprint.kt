/*
 * Samples a bitmap at the centre of each cell of a coarse grid and builds a FrameFingerprint from
 * those pixels and the frame size.
 */
package kz.lormerel.sloi.capture

import android.graphics.Bitmap

fun Bitmap.frameFingerprint(): FrameFingerprint {
    // Columns never exceed the width, so a narrow frame samples each pixel column once.
    val columns = FrameFingerprint.GRID_COLUMNS.coerceAtMost(width.coerceAtLeast(1))
    val rows = FrameFingerprint.GRID_ROWS.coerceAtMost(height.coerceAtLeast(1))
    val samples = IntArray(columns * rows)
    var index = 0
    for (row in 0 until rows) {
        // Height 100 with 4 rows gives y = 12, 37, 62, 87.
        val y = (((row + 0.5) * height / rows).toInt()).coerceIn(0, height - 1)
        for (column in 0 until columns) {
            val x = (((column + 0.5) * width / columns).toInt()).coerceIn(0, width - 1)
            // Downsample without copying the full frame.
            samples[index++] = getPixel(x, y)
        }
    }
    return FrameFingerprint.fromSamples(width, height, samples)
}
