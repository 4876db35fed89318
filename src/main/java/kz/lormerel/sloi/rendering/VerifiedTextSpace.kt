/*
 * Expands a text rectangle outward while the pixels around it stay close to a given background
 * colour, stopping short of neighbouring rectangles. find rejects unsuitable sources, sets
 * per-side limits from probe distances, narrows those limits using each neighbour, then grows left
 * and right with clearColumn and afterwards top and bottom with clearRow over the widened span.
 * Pixels are read only through the pixelAt callback, and isBackground treats anything inside the
 * mask rectangle as background. The returned box always contains the source and stays within the
 * limits.
 */
package kz.lormerel.sloi.rendering

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Grows an OCR text box outward across pixels that match the background
 * colour, limited to half the gap towards neighbouring boxes. Boxes that are
 * too small, too wide, outside the image or overlapping a neighbour are
 * returned unchanged.
 */
internal object VerifiedTextSpace {

    fun find(
        source: TextSpaceBounds,
        imageWidth: Int,
        imageHeight: Int,
        backgroundColor: Int,
        neighbours: List<TextSpaceBounds>,
        pixelAt: (Int, Int) -> Int,
        alreadyMaskedBounds: TextSpaceBounds? = null,
    ): TextSpaceBounds {
        // A box 30 pixels high may be up to 120 wide; one that is wider, shorter than 4, empty or
        // partly outside the image is returned as is.
        if (
            source.width <= 0 ||
            source.height < 4 ||
            source.width > source.height * 4 ||
            source.left < 0 ||
            source.top < 0 ||
            source.right > imageWidth ||
            source.bottom > imageHeight
        ) return source

        // For a 30-pixel-high box in a 1080-wide image: xProbe = min(60, 180) = 60, yProbe = 18
        // and neighbourMargin = 3; the limits below are then clipped to the image.
        val xProbe = minOf(source.height * 2, imageWidth / 6)
        val yProbe = (source.height * 0.6f).toInt()
        val neighbourMargin = max(1, min(3, source.height / 10))
        var minimumLeft = max(0, source.left - xProbe)
        var maximumRight = min(imageWidth, source.right + xProbe)
        var minimumTop = max(0, source.top - yProbe)
        var maximumBottom = min(imageHeight, source.bottom + yProbe)

        // Each neighbour caps the probe at half its gap, on the axis where it
        // is separated from the source by the smaller gap.
        neighbours
            .filter { it != source && it.width > 0 && it.height > 0 }
            .forEach { neighbour ->
                val leftGap = neighbour.left - source.right
                val rightGap = source.left - neighbour.right
                val topGap = neighbour.top - source.bottom
                val bottomGap = source.top - neighbour.bottom
                // leftGap is non-negative when the neighbour starts at or after the source's right
                // edge, rightGap when it ends at or before the source's left edge; for non-empty
                // boxes at most one of each pair is non-negative, so max yields the real
                // separation or a negative overlap.
                val horizontalGap = max(leftGap, rightGap)
                val verticalGap = max(topGap, bottomGap)
                when {
                    horizontalGap < 0 && verticalGap < 0 ->
                        // Another box overlaps this source. Its ink cannot
                        // safely disappear, so return the original instead
                        // of letting a later rectangle win.
                        return source
                    // Ties go to the horizontal axis. Example: source right 100, neighbour left
                    // 120, vertical gap negative: separator = 20/2 - 3 = 7, so maximumRight falls
                    // to at most 107; touching boxes (gap 0) give separator 0 and block growth on
                    // that side.
                    horizontalGap >= 0 && (verticalGap < 0 || horizontalGap <= verticalGap) -> {
                        val separator = max(0, horizontalGap / 2 - neighbourMargin)
                        if (leftGap >= 0) {
                            maximumRight = min(maximumRight, source.right + separator)
                        } else {
                            minimumLeft = max(minimumLeft, source.left - separator)
                        }
                    }
                    else -> {
                        val separator = max(0, verticalGap / 2 - neighbourMargin)
                        if (topGap >= 0) {
                            maximumBottom = min(maximumBottom, source.bottom + separator)
                        } else {
                            minimumTop = max(minimumTop, source.top - separator)
                        }
                    }
                }
            }

        // The mask is used only if it fully covers the source; pixels inside it read as background
        // without calling pixelAt.
        val mask = alreadyMaskedBounds?.takeIf {
            it.left <= source.left && it.top <= source.top &&
                it.right >= source.right && it.bottom >= source.bottom
        } ?: source

        var left = source.left
        // A side grows one pixel at a time while the next column, over the source's rows, is all
        // background; stopping on ink pulls the edge back by neighbourMargin, never past the
        // source: source.left 50, ink at column 29, stops at 30, becomes 33. Reaching the limit
        // keeps the limit.
        while (left > minimumLeft && clearColumn(source, mask, pixelAt, backgroundColor, left - 1)) left--
        if (left > minimumLeft) left = min(source.left, left + neighbourMargin)

        var right = source.right
        while (right < maximumRight && clearColumn(source, mask, pixelAt, backgroundColor, right)) right++
        if (right < maximumRight) right = max(source.right, right - neighbourMargin)

        var top = source.top
        // Rows are checked across the already widened left..right, so vertical growth needs the
        // whole horizontal extension clear; running the axes in the other order would give a
        // different box.
        while (top > minimumTop && clearRow(left, right, mask, pixelAt, backgroundColor, top - 1)) top--
        if (top > minimumTop) top = min(source.top, top + neighbourMargin)

        var bottom = source.bottom
        while (bottom < maximumBottom && clearRow(left, right, mask, pixelAt, backgroundColor, bottom)) bottom++
        if (bottom < maximumBottom) bottom = max(source.bottom, bottom - neighbourMargin)

        return TextSpaceBounds(left, top, right, bottom)
    }

    private fun isBackground(
        bounds: TextSpaceBounds,
        pixelAt: (Int, Int) -> Int,
        backgroundColor: Int,
        x: Int,
        y: Int,
    ): Boolean {
        if (x >= bounds.left && x < bounds.right && y >= bounds.top && y < bounds.bottom) return true
        val pixel = pixelAt(x, y)
        // The pixel needs alpha of at least 250 (ushr keeps alpha unsigned) and each RGB channel
        // within 14 of the background; the background's own alpha is not compared.
        if (pixel ushr 24 < 250) return false
        return abs(((pixel shr 16) and 0xFF) - ((backgroundColor shr 16) and 0xFF)) <= 14 &&
            abs(((pixel shr 8) and 0xFF) - ((backgroundColor shr 8) and 0xFF)) <= 14 &&
            abs((pixel and 0xFF) - (backgroundColor and 0xFF)) <= 14
    }

    private fun clearColumn(
        source: TextSpaceBounds,
        mask: TextSpaceBounds,
        pixelAt: (Int, Int) -> Int,
        backgroundColor: Int,
        x: Int,
    ): Boolean {
        // Only the source's rows are tested, so a column is judged before any vertical growth has
        // happened.
        for (y in source.top until source.bottom) {
            if (!isBackground(mask, pixelAt, backgroundColor, x, y)) return false
        }
        return true
    }

    private fun clearRow(
        left: Int,
        right: Int,
        mask: TextSpaceBounds,
        pixelAt: (Int, Int) -> Int,
        backgroundColor: Int,
        y: Int,
    ): Boolean {
        for (x in left until right) {
            if (!isBackground(mask, pixelAt, backgroundColor, x, y)) return false
        }
        return true
    }

}
