package kz.lormerel.sloi.rendering

import android.graphics.Rect

/**
 * Colours are ARGB ints. textBounds is set only by sampleForTranslation.
 */
internal data class SampledStyle(
    val backgroundColor: Int,
    val foregroundColor: Int,
    val complexBackground: Boolean,
    /** Measured text geometry, present only for single-line text on a plain background. */
    val textBounds: Rect? = null,
)
