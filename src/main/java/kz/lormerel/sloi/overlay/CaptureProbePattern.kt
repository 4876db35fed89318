/*
 * Holds a fixed grid of eight reference colors, four columns by two rows, and checks whether
 * sampled pixels reproduce it. The check compares each sample with the color at the same index, so
 * callers must supply samples in the order the colors are listed.
 */
package kz.lormerel.sloi.overlay

import kotlin.math.abs

internal object CaptureProbePattern {
    const val COLUMNS = 4
    const val ROWS = 2
    /**
     * Largest allowed difference per channel: a channel off by 32 still passes, while one off by
     * 33 fails the whole match.
     */
    private const val MAX_CHANNEL_DELTA = 32

    val colors = intArrayOf(
        0xFFFF163C.toInt(), // red
        0xFF13E8A1.toInt(), // green
        0xFF194EFF.toInt(), // blue
        0xFFFFD916.toInt(), // yellow
        0xFFEB22F2.toInt(), // magenta
        0xFF18DAF5.toInt(), // cyan
        0xFF191919.toInt(), // near black
        0xFFF1F1F1.toInt(), // near white
    )

    /**
     * Returns false on any size mismatch, including an empty array. Otherwise every sample must
     * pass every channel test.
     */
    fun matches(samples: IntArray): Boolean {
        if (samples.size != colors.size) return false
        return colors.indices.all { index ->
            val sample = samples[index]
            val expected = colors[index]
            // Shifts 16, 8 and 0 extract the red, green and blue bytes, so the alpha byte is never
            // compared.
            intArrayOf(16, 8, 0).all { shift ->
                val sampleChannel = (sample shr shift) and 0xFF
                val expectedChannel = (expected shr shift) and 0xFF
                abs(sampleChannel - expectedChannel) <= MAX_CHANNEL_DELTA
            }
        }
    }
}
