package kz.lormerel.sloi.overlay

object HighContrastOverlayStyle {
    val BACKGROUND_COLOR: Int = 0xFF101820.toInt()
    val TEXT_COLOR: Int = 0xFFFFFFFF.toInt()

    /**
     * Clips [source] to the frame. When expansion is allowed and
     * [verifiedBounds] contains [source], the clipped [verifiedBounds] is used
     * instead if it is not empty.
     */
    fun textBounds(
        source: ReadabilityBounds,
        verifiedBounds: ReadabilityBounds?,
        allowExpansion: Boolean,
        frameWidth: Int,
        frameHeight: Int,
    ): ReadabilityBounds? {
        // Null on an empty source or a non-positive frame size.
        if (source.isEmpty() || frameWidth <= 0 || frameHeight <= 0) return null
        val safeOriginal = source.clipped(frameWidth, frameHeight) ?: return null
        // Containment is tested on the unclipped source; a verified box that clips to empty falls
        // back to the clipped source.
        if (!allowExpansion || verifiedBounds == null || !verifiedBounds.contains(source)) return safeOriginal
        return verifiedBounds.clipped(frameWidth, frameHeight) ?: safeOriginal
    }

    /**
     * Clamps edges to 0 and the frame size, returning null when the clamped box is empty.
     */
    private fun ReadabilityBounds.clipped(
        frameWidth: Int,
        frameHeight: Int,
    ): ReadabilityBounds? = ReadabilityBounds(
        left = left.coerceAtLeast(0),
        top = top.coerceAtLeast(0),
        right = right.coerceAtMost(frameWidth),
        bottom = bottom.coerceAtMost(frameHeight),
    ).takeIf { !it.isEmpty() }
}
