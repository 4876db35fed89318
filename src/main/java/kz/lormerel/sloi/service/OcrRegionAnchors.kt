/*
 * Converts OCR regions into text anchors, one for each region in the same order, copying the
 * source text and bound edges, and wraps them into a viewport snapshot.
 */
package kz.lormerel.sloi.service

import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.ocr.OcrViewportSnapshot
import kz.lormerel.sloi.ocr.TextAnchor

internal fun List<OcrRegion>.toViewportSnapshot(): OcrViewportSnapshot =
    OcrViewportSnapshot.fromAnchors(toTextAnchors())

internal fun List<OcrRegion>.toTextAnchors(): List<TextAnchor> = map { region ->
    TextAnchor(
        text = region.sourceText,
        left = region.bounds.left,
        top = region.bounds.top,
        right = region.bounds.right,
        bottom = region.bounds.bottom
    )
}
