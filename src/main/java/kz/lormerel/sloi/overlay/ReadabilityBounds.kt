/*
 * An integer rectangle that is empty when its width or height is zero or negative; an empty
 * rectangle neither contains nor is contained.
 */
package kz.lormerel.sloi.overlay

data class ReadabilityBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    fun isEmpty(): Boolean = right <= left || bottom <= top
    operator fun contains(other: ReadabilityBounds): Boolean =
        !isEmpty() && !other.isEmpty() &&
            left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom
}
