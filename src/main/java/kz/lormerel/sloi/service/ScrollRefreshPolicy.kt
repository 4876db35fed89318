package kz.lormerel.sloi.service

import kotlin.math.abs

/**
 * Decides whether a scroll event may be vertical. Only an event with a clear
 * horizontal delta and no vertical delta, scroll range or list position data
 * counts as horizontal; everything else is treated as vertical or unknown.
 */
object ScrollRefreshPolicy {
    /**
     * Checks run in order. With the default minimum of 2, deltaX=1 with nothing else set gives
     * true, and deltaX=5 gives false.
     */
    fun isVerticalOrUnknown(
        deltaX: Int,
        deltaY: Int,
        scrollY: Int,
        maxScrollY: Int,
        fromIndex: Int,
        toIndex: Int,
        itemCount: Int,
        minimumPixelDelta: Int = 2,
    ): Boolean = when {
        abs(deltaY) >= minimumPixelDelta -> true
        // A scrollY of 0 counts, so a list at its top still reads as vertical.
        scrollY >= 0 && maxScrollY > 0 -> true
        fromIndex >= 0 || toIndex >= 0 || itemCount > 0 -> true
        else -> abs(deltaX) < minimumPixelDelta
    }
}
