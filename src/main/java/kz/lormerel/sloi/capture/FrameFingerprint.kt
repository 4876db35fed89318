/*
 * Holds a grid of packed RGB samples for one frame and supports two checks: comparing against
 * another fingerprint and testing whether this one is flat. The comparison counts samples whose
 * largest per-channel difference reaches a threshold, and reports a change once enough samples
 * differ. Fingerprints of different sizes always count as different. fromSamples copies the array,
 * so later writes to the caller's array leave the fingerprint unchanged.
 */
package kz.lormerel.sloi.capture

/**
 * Coloured samples of a frame, compared per channel to detect screen changes.
 */
class FrameFingerprint internal constructor(
    val width: Int,
    val height: Int,
    private val samples: IntArray
) {
    fun isMeaningfullyDifferentFrom(
        other: FrameFingerprint,
        channelThreshold: Int = DEFAULT_CHANNEL_THRESHOLD,
        changedRatio: Double = DEFAULT_CHANGED_RATIO
    ): Boolean {
        if (width != other.width || height != other.height || samples.size != other.samples.size) {
            return true
        }
        // Two empty fingerprints of equal size are never treated as different.
        if (samples.isEmpty()) return false
        // For example, 960 samples at ratio 0.06 give 57.6, truncated to 57; the floor of 1 means
        // even a tiny grid needs at least one changed sample.
        val required = (samples.size * changedRatio).toInt().coerceAtLeast(1)
        var changed = 0
        for (index in samples.indices) {
            val color = samples[index]
            val otherColor = other.samples[index]
            // Only the low 24 bits are compared, so alpha is ignored; the sample's delta is its
            // largest channel difference.
            val delta = maxOf(
                kotlin.math.abs(((color shr 16) and 0xFF) - ((otherColor shr 16) and 0xFF)),
                maxOf(
                    kotlin.math.abs(((color shr 8) and 0xFF) - ((otherColor shr 8) and 0xFF)),
                    kotlin.math.abs((color and 0xFF) - (otherColor and 0xFF))
                )
            )
            // Returns as soon as enough samples have changed, without scanning the rest.
            if (delta >= channelThreshold && ++changed >= required) return true
        }
        return false
    }

    /**
     * Whether all samples have nearly the same luminance.
     */
    fun isNearlyUniform(): Boolean {
        if (samples.isEmpty()) return true
        var lowest = 255
        var highest = 0
        for (color in samples) {
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF
            // The integer weights sum to 256, so the shift divides by 256; pure white gives
            // 255*256 >> 8 = 255.
            val luma = (red * 77 + green * 150 + blue * 29) shr 8
            if (luma < lowest) lowest = luma
            if (luma > highest) highest = luma
        }
        // For example, lumas spanning 100 to 111 count as uniform, while 100 to 112 do not.
        return highest - lowest < UNIFORM_LUMINANCE_RANGE
    }

    companion object {
        const val GRID_COLUMNS = 24
        const val GRID_ROWS = 40
        private const val DEFAULT_CHANNEL_THRESHOLD = 32
        private const val DEFAULT_CHANGED_RATIO = 0.06
        private const val UNIFORM_LUMINANCE_RANGE = 12

        internal fun fromSamples(width: Int, height: Int, samples: IntArray) =
            FrameFingerprint(width, height, samples.copyOf())
    }
}
