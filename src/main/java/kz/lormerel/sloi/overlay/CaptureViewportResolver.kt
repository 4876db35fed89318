/*
 * Works out which part of the display a captured frame covers. It tries the full display and three
 * inset-trimmed variants, keeping a variant only when its size matches the frame within two pixels
 * on each axis.
 */
package kz.lormerel.sloi.overlay

import kotlin.math.abs

internal object CaptureViewportResolver {
    fun resolve(
        frameWidth: Int,
        frameHeight: Int,
        displayWidth: Int,
        displayHeight: Int,
        insetLeft: Int = 0,
        insetTop: Int = 0,
        insetRight: Int = 0,
        insetBottom: Int = 0,
    ): CaptureViewport? {
        // Non-positive sizes or negative insets give no viewport.
        if (listOf(frameWidth, frameHeight, displayWidth, displayHeight).any { it <= 0 }) return null
        if (listOf(insetLeft, insetTop, insetRight, insetBottom).any { it < 0 }) return null
        // With zero insets several candidates are equal, and distinct() merges them so they do not
        // count as an ambiguous match.
        val candidates = listOf(
            CaptureViewport(0, 0, displayWidth, displayHeight),
            CaptureViewport(0, insetTop, displayWidth, displayHeight - insetTop),
            CaptureViewport(insetLeft, 0, displayWidth - insetLeft - insetRight, displayHeight - insetBottom),
            CaptureViewport(
                insetLeft,
                insetTop,
                displayWidth - insetLeft - insetRight,
                displayHeight - insetTop - insetBottom,
            ),
        ).distinct()
        // Accepts only one match, and two different matches give null. Example: display 1080x2400,
        // insetTop 63, other insets 0, frame 1080x2337. Candidates two and four are both
        // (0,63,1080,2337) and merge, so that is the one result.
        return candidates.filter { viewport ->
            viewport.width > 0 &&
                viewport.height > 0 &&
                abs(viewport.width - frameWidth) <= 2 &&
                abs(viewport.height - frameHeight) <= 2
        }.singleOrNull()
    }
}
