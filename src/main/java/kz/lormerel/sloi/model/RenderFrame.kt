/*
 * Bundles a width and height with the list of regions to render.
 */
package kz.lormerel.sloi.model

data class RenderFrame(
    val width: Int,
    val height: Int,
    val regions: List<RenderRegion>,
)
