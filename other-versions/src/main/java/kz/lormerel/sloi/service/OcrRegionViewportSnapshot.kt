/*
 * Converts OCR regions into a viewport snapshot: each region becomes a text anchor that carries
 * its source text and the four edges of its bounds, in list order.
 */
package kz.lormerel.sloi.service

import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.ocr.OcrViewportSnapshot
import kz.lormerel.sloi.ocr.TextAnchor

private fun List<OcrRegion>.toViewportSnapshot(): OcrViewportSnapshot =
    OcrViewportSnapshot.fromAnchors(
        map { region ->
            TextAnchor(
                text = region.sourceText,
                left = region.bounds.left,
                top = region.bounds.top,
                right = region.bounds.right,
                bottom = region.bounds.bottom,
            )
        },
    )
