/*
 * Checks VerifiedTextSpace.find on a plain white 200×200 image. A neighbour equal to the source
 * box does not stop the source from growing, but a second neighbour that overlaps the source makes
 * find return the source unchanged.
 */
package kz.lormerel.sloi.rendering

import org.junit.Assert.assertEquals
import org.junit.Test

class VerifiedTextSpaceTest {
    private val white = 0xFFFFFFFF.toInt()

    private fun find(source: TextSpaceBounds, neighbours: List<TextSpaceBounds>) =
        VerifiedTextSpace.find(source, 200, 200, white, neighbours, pixelAt = { _, _ -> white })

    @Test
    fun ownBoxAmongNeighboursIsDroppedButAnOverlappingBoxKeepsTheSource() {
        val source = TextSpaceBounds(80, 90, 120, 110)
        // The region's own box, as an equal copy, does not hold the growth back.
        assertEquals(TextSpaceBounds(47, 78, 153, 122), find(source, listOf(source.copy())))
        assertEquals(source, find(source, listOf(source.copy(), TextSpaceBounds(100, 100, 130, 120))))
    }
}
