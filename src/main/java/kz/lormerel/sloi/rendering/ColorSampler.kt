/*
 * Derives a background colour, a text colour and a complex-background flag for a rectangle of a
 * bitmap, and for single-line text can also attach a tightened text rectangle. sample clamps the
 * box, reads a sparse grid of pixels inside it and a stride of pixels along a ring around it, then
 * picks colours by grouping pixels into coarse colour buckets and averaging the most common
 * bucket. When too many distinct buckets appear, it replaces the sampled colours with a fixed
 * light or dark band. sampleForTranslation runs sample first and, only for a plain one-line
 * result, passes the bitmap and background colour to VerifiedTextSpace.find.
 */
package kz.lormerel.sloi.rendering

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

internal object ColorSampler {

    /**
     * Samples the style once and tightly measures isolated single-line text so
     * neighbouring UI groups cannot merge into the same translation patch.
     * Multi-line text and text on complex backgrounds keep the sampled style unchanged.
     */
    fun sampleForTranslation(
        bitmap: Bitmap,
        sourceBounds: Rect,
        neighbouringBounds: List<Rect>,
        sourceLineCount: Int,
        bitmapPixelsPerDpX: Float,
        bitmapPixelsPerDpY: Float,
    ): SampledStyle {
        val style = sample(bitmap, sourceBounds)
        // Only a one-line box on a plain background goes on to measurement; a sourceLineCount of 0
        // also returns here unchanged.
        if (
            style.complexBackground ||
            sourceLineCount != 1
        ) return style

        // The unclamped source is passed both as the box to grow and as the masked area, so pixels
        // inside it count as background whatever their colour, while neighbours cap how far growth
        // may reach.
        val measuredBounds = VerifiedTextSpace.find(
            source = sourceBounds.asTextSpace(),
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
            backgroundColor = style.backgroundColor,
            neighbours = neighbouringBounds.map { it.asTextSpace() },
            pixelAt = bitmap::getPixel,
            alreadyMaskedBounds = sourceBounds.asTextSpace(),
        )
        // find returns either the source itself or a box containing it, so on this path textBounds
        // is always set, even when nothing grew.
        return style.copy(
            textBounds = Rect(
                measuredBounds.left,
                measuredBounds.top,
                measuredBounds.right,
                measuredBounds.bottom,
            ),
        )
    }

    private fun Rect.asTextSpace() = TextSpaceBounds(left, top, right, bottom)

    /**
     * Estimates the background from the dominant colour inside the bounds,
     * falling back to a ring of pixels just outside them, and the ink from the
     * dominant inside colour that differs clearly from that background.
     */
    fun sample(bitmap: Bitmap, sourceBounds: Rect): SampledStyle {
        // Left and top are clamped to the last pixel index and right and bottom to at least 1, so
        // every later getPixel stays in range; a box entirely left of the image, such as left -20
        // and right -5, becomes the one-pixel column 0..1.
        val bounds = Rect(
            sourceBounds.left.coerceIn(0, bitmap.width - 1),
            sourceBounds.top.coerceIn(0, bitmap.height - 1),
            sourceBounds.right.coerceIn(1, bitmap.width),
            sourceBounds.bottom.coerceIn(1, bitmap.height),
        )
        // Catches boxes left inverted or zero-sized by clamping, such as left 90 and right 40, and
        // returns white background with black text.
        if (bounds.isEmpty) return fallback()

        val insideColors = sampleInside(bitmap, bounds)
        val ringColors = sampleRing(bitmap, bounds)
        // Ring pixels are consulted only when no inside sample survived the alpha filter; white is
        // the last default.
        val background = dominant(insideColors) ?: dominant(ringColors) ?: Color.WHITE

        // Ink is the dominant inside colour far enough from the background;
        // without one, a colour contrasting with the background is used.
        val foreground = dominant(insideColors.filter { colorDistance(it, background) >= 58.0 })
            ?: contrastingColor(background)

        // If the box isn't approximately one-colour, it contains imagery. We
        // use a legibility band in that case rather than attempting to guess
        // a gradient or erase the photo behind it.
        val colors = insideColors + ringColors
        // Ratio of distinct buckets to samples: 100 samples in 20 buckets give 0.2 and stay plain,
        // while 40 buckets give 0.4 and take the band branch.
        val variance = colors
            .map { it.colorBucket() }
            .distinct()
            .size
            .toFloat() / colors.size.coerceAtLeast(1)
        return if (colors.isNotEmpty() && variance > 0.28f) {
            // The band follows the 0–255 weighted brightness of the dominant colour: a bright area
            // gets a near-white band with dark text, a dark one a near-black band with white text.
            val photoIsBright = background.luminance() >= 112
            val band = if (photoIsBright) {
                Color.rgb(250, 251, 253)
            } else {
                Color.rgb(24, 28, 36)
            }
            SampledStyle(
                backgroundColor = band,
                foregroundColor = if (photoIsBright) Color.rgb(18, 22, 30) else Color.WHITE,
                complexBackground = true,
            )
        } else {
            // The text colour survives only if it reaches a contrast ratio of 4.5 against the
            // background; otherwise contrastingColor replaces it.
            SampledStyle(
                backgroundColor = background.opaque(),
                foregroundColor = foreground.ensureReadableOn(background),
                complexBackground = false,
            )
        }
    }

    /**
     * Samples the edges of the bounds expanded by a ring whose thickness is
     * proportional to the smaller side of the bounds.
     */
    private fun sampleRing(bitmap: Bitmap, bounds: Rect): List<Int> {
        // For 300x40 bounds the ring is max(2, 40/8) = 5 pixels thick; outer is clipped to the
        // bitmap, so on a side touching an edge the sampled line falls on the bounds' own pixels.
        val thickness = max(2, min(bounds.width(), bounds.height()) / 8)
        val outer = Rect(
            (bounds.left - thickness).coerceAtLeast(0),
            (bounds.top - thickness).coerceAtLeast(0),
            (bounds.right + thickness).coerceAtMost(bitmap.width),
            (bounds.bottom + thickness).coerceAtMost(bitmap.height),
        )
        // Only the four edges of outer are read, not the whole ring; a 310x50 outer box gives a
        // stride of 50/24 = 2, about 155 samples per horizontal edge and 25 per vertical edge.
        val stepX = max(1, min(outer.width(), outer.height()) / 24)
        val stepY = stepX
        val pixels = buildList {
            var x = outer.left
            while (x < outer.right) {
                add(bitmap.getPixel(x, outer.top))
                add(bitmap.getPixel(x, outer.bottom - 1))
                x += stepX
            }
            var y = outer.top
            while (y < outer.bottom) {
                add(bitmap.getPixel(outer.left, y))
                add(bitmap.getPixel(outer.right - 1, y))
                y += stepY
            }
        }
        // Pixels with alpha 32 or less are dropped so transparent areas do not vote for the
        // background.
        return pixels.filter { Color.alpha(it) > 32 }
    }

    private fun sampleInside(bitmap: Bitmap, bounds: Rect): List<Int> {
        // The stride scales with the shorter side to give about 14 samples across it: 300x42 gives
        // step 3, so 100 by 14 samples.
        val step = max(1, min(bounds.width(), bounds.height()) / 14)
        val pixels = buildList {
            for (y in bounds.top until bounds.bottom step step) {
                for (x in bounds.left until bounds.right step step) add(bitmap.getPixel(x, y))
            }
        }
        return pixels.filter { Color.alpha(it) > 32 }
    }

    /**
     * Returns the average RGB of the pixels in the most populated bucket, so the result is opaque
     * and need not equal any sampled pixel; null for an empty list.
     */
    private fun dominant(colors: List<Int>): Int? {
        if (colors.isEmpty()) return null
        val dominantBucket = colors
            .groupingBy { it.colorBucket() }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
            ?: return null
        val bucketColors = colors.filter { it.colorBucket() == dominantBucket }
        return Color.rgb(
            bucketColors.sumOf(Color::red) / bucketColors.size,
            bucketColors.sumOf(Color::green) / bucketColors.size,
            bucketColors.sumOf(Color::blue) / bucketColors.size,
        )
    }

    /**
     * Keeps the top three bits of each channel, giving 512 buckets: rgb(200, 100, 40) becomes (6
     * shl 6) or (3 shl 3) or 1 = 409.
     */
    private fun Int.colorBucket(): Int =
        (((Color.red(this) / 32) shl 6) or ((Color.green(this) / 32) shl 3) or (Color.blue(this) / 32))

    /**
     * Euclidean RGB distance, up to about 441.7; grey (200, 200, 200) against white is about 95.3,
     * which passes the ink threshold of 58.
     */
    private fun colorDistance(first: Int, second: Int): Double {
        val red = Color.red(first) - Color.red(second)
        val green = Color.green(first) - Color.green(second)
        val blue = Color.blue(first) - Color.blue(second)
        return sqrt((red * red + green * green + blue * blue).toDouble())
    }

    /**
     * Uses the 0–255 weighted luminance: above 142 yields dark text, otherwise white.
     */
    private fun contrastingColor(background: Int): Int =
        if (background.luminance() > 142) 0xFF181C24.toInt() else Color.WHITE

    private fun Int.ensureReadableOn(background: Int): Int =
        if (contrastRatio(this, background) >= 4.5) opaque() else contrastingColor(background)

    private fun Int.opaque(): Int = Color.rgb(Color.red(this), Color.green(this), Color.blue(this))

    private fun Int.luminance(): Double =
        0.2126 * Color.red(this) + 0.7152 * Color.green(this) + 0.0722 * Color.blue(this)

    /**
     * Ranges from 1 for equal luminance to 21 for black on white, since (1 + 0.05) / (0 + 0.05) =
     * 21.
     */
    private fun contrastRatio(first: Int, second: Int): Double {
        val firstLum = relativeLuminance(first)
        val secondLum = relativeLuminance(second)
        return (max(firstLum, secondLum) + 0.05) / (min(firstLum, secondLum) + 0.05)
    }

    /**
     * Converts one 0–255 sRGB channel to linear light before relativeLuminance weights it.
     */
    private fun Int.relativeLuminanceChannel(): Double {
        val channel = this / 255.0
        return if (channel <= 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
    }

    private fun relativeLuminance(color: Int): Double =
        0.2126 * Color.red(color).relativeLuminanceChannel() +
            0.7152 * Color.green(color).relativeLuminanceChannel() +
            0.0722 * Color.blue(color).relativeLuminanceChannel()

    /**
     * Used only when the clamped bounds are empty.
     */
    private fun fallback() = SampledStyle(Color.WHITE, Color.BLACK, complexBackground = false)
}
