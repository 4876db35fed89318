/*
 * Runs on-device Chinese text recognition over a bitmap and turns the result into two outputs: row
 * strings assembled from every boxed line for parcel tracking, and OcrRegion boxes built only from
 * lines with Han text. recognize hands the bitmap to the ML Kit recognizer; on success it reports
 * the rows through onAllText first and then the regions through onSuccess, while a failure goes
 * only to onError. assembleRegions decides per block whether to keep lines whole, merge them into
 * one block region or split them into segments, then drops tiny and duplicate boxes and passes the
 * rest to OcrRegionCoalescer. The recognizer is shared across calls and released by close.
 */
package kz.lormerel.sloi.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

import kz.lormerel.sloi.capture.CaptureDiagnosticBudget
import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.tracking.parcels.ParcelOcrLine
import kz.lormerel.sloi.tracking.parcels.ParcelOcrRows
import kz.lormerel.sloi.tracking.parcels.ParcelTrackingExtractor

/** Локальный on-device OCR на базе ML Kit (китайская модель). */
class ChineseOcrEngine : AutoCloseable {
    /**
     * Limits parcel diagnostic logging: the two Log.i calls below run only when tryAcquire grants
     * a slot, which caps how many recognitions write them.
     */
    private val parcelDiagnosticBudget = CaptureDiagnosticBudget(8)

    /**
     * One client for the object's lifetime; every recognize call reuses it until close releases
     * it.
     */
    private val recognizer: TextRecognizer = TextRecognition.getClient(
        ChineseTextRecognizerOptions.Builder().build(),
    )

    fun recognize(
        bitmap: Bitmap,
        onSuccess: (List<OcrRegion>) -> Unit,
        onError: (Exception) -> Unit,
        onAllText: (List<String>) -> Unit = {},
    ) {
        // Rotation 0 means the bitmap is read as already upright. Task listeners added without an
        // executor run on the main thread, so both callbacks arrive there.
        recognizer
            .process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { visionText ->
                val rawLines = visionText.textBlocks.flatMap { it.lines }
                // Lines returned without a bounding box are dropped before row assembly, so they
                // never reach onAllText, although rawLines.size in the log still counts them.
                val rows = ParcelOcrRows.assemble(rawLines.mapNotNull { line ->
                    line.boundingBox?.let {
                        ParcelOcrLine(
                            text = line.text,
                            left = it.left,
                            top = it.top,
                            right = it.right,
                            bottom = it.bottom,
                        )
                    }
                })
                if (parcelDiagnosticBudget.tryAcquire()) {
                    val summary = ParcelTrackingExtractor.diagnosticSummary(rows)
                    Log.i(
                        "SloiParcel",
                        "raw=${rawLines.size} rows=${summary.rows} " +
                            "tokenRows=${summary.tokenRows} logisticsRows=${summary.logisticsRows} " +
                            "rejectedRows=${summary.rejectedRows} candidates=${summary.candidates}",
                    )
                    Log.i(
                        "SloiParcel",
                        "input=${bitmap.width}x${bitmap.height} alpha=${bitmap.hasAlpha()} " +
                            "decision=${ParcelTrackingExtractor.decisionDiagnostics(rows)}",
                    )
                }
                // Rows are delivered before regions, so a caller has the full text of this frame
                // before its Han regions.
                onAllText(rows)
                onSuccess(assembleRegions(visionText))
            }
            .addOnFailureListener(onError)
    }

    /**
     * Returns coalesced regions built only from lines that ScriptClassifier counts as Han; a block
     * with no such line contributes nothing.
     */
    private fun assembleRegions(text: Text): List<OcrRegion> {
        val regions = mutableListOf<OcrRegion>()
        text.textBlocks.forEachIndexed { blockIndex, block ->
            val hanLines = block.lines.filter { ScriptClassifier.containsHan(it.text) }
            if (hanLines.isEmpty()) return@forEachIndexed

            val segmentsByLine = hanLines.map { line ->
                if (line.elements.any { it.boundingBox == null }) return@map emptyList()
                HorizontalLabelSplitter.split(
                    line.text,
                    line.elements.map { element ->
                        val box = requireNotNull(element.boundingBox)
                        OcrElementBox(
                            text = element.text,
                            left = box.left,
                            top = box.top,
                            right = box.right,
                            bottom = box.bottom,
                        )
                    },
                )
            }

            // The block becomes one region only when no line split into segments and LineGrouping
            // agrees; that region's id is the plain block index.
            if (segmentsByLine.all { it.isEmpty() } && shouldKeepAsBlock(hanLines)) {
                val bounds = unionOf(hanLines.mapNotNull { it.boundingBox }) ?: return@forEachIndexed
                regions += region(
                    source = hanLines.joinToString("\n") { it.text.trim() },
                    bounds = bounds,
                    confidences = hanLines.map { it.confidence },
                    lineCount = hanLines.size,
                    blockId = blockIndex.toLong(),
                )
                return@forEachIndexed
            }

            // Mixed case: lines without segments stay whole, while split lines yield one region
            // per segment that still contains Han, so non-Han segments are dropped.
            hanLines.forEachIndexed { lineIndex, line ->
                val segments = segmentsByLine[lineIndex]
                if (segments.isEmpty()) {
                    line.boundingBox?.let { bounds ->
                        regions += region(
                            source = line.text.trim(),
                            bounds = bounds,
                            confidences = listOf(line.confidence),
                            lineCount = 1,
                            blockId = blockIndex.toLong(),
                        )
                    }
                } else {
                    segments.forEachIndexed { segmentIndex, segment ->
                        if (!ScriptClassifier.containsHan(segment.text)) return@forEachIndexed
                        regions += region(
                            source = segment.text,
                            bounds = Rect(segment.left, segment.top, segment.right, segment.bottom),
                            confidences = listOf(line.confidence),
                            lineCount = 1,
                            // Блок, строка и сегмент упакованы в разные биты одного id.
                            blockId = (blockIndex.toLong() + 1L shl 32) or
                                (lineIndex.toLong() + 1L shl 16) or
                                (segmentIndex.toLong() + 1L),
                        )
                    }
                }
            }
        }
        // Boxes under 4 px on either side are discarded, and regions with the same text and bounds
        // collapse to the first; this key is the same one hashed into the region id.
        val deduped = regions
            .filter { region -> region.bounds.width() >= 4 && region.bounds.height() >= 4 }
            .distinctBy { region -> "${region.sourceText}:${region.bounds.flattenToString()}" }
        // Lets each coalesced box find its sources' confidences by id; if two distinct regions
        // hash to the same id, the later one wins.
        val byId = deduped.associateBy { it.id }
        return OcrRegionCoalescer.coalesce(deduped.map {
            OcrTextBox(
                sourceId = it.id,
                text = it.sourceText,
                left = it.bounds.left,
                top = it.bounds.top,
                right = it.bounds.right,
                bottom = it.bounds.bottom,
                sourceLineCount = it.sourceLineCount,
                sourceBlockId = it.sourceBlockId,
            )
        }).map { coalesced ->
            val sources = coalesced.sourceIds.mapNotNull(byId::get)
            // The merged id hashes the joined source ids, and confidence is the mean of whichever
            // sources had one, or null if none did.
            OcrRegion(
                id = coalesced.sourceIds.joinToString(":").hashCode().toLong(),
                sourceText = coalesced.text,
                bounds = Rect(coalesced.left, coalesced.top, coalesced.right, coalesced.bottom),
                confidence = sources.mapNotNull { it.confidence }.let { values ->
                    if (values.isEmpty()) null else values.average().toFloat()
                },
                sourceLineCount = coalesced.sourceLineCount,
                sourceBlockId = coalesced.sourceBlockId,
            )
        }
    }

    /**
     * False as soon as any line lacks a box; otherwise LineGrouping decides from the line boxes
     * and the total character count.
     */
    private fun shouldKeepAsBlock(lines: List<Text.Line>): Boolean {
        val bounds = lines.mapNotNull { it.boundingBox }
        if (bounds.size != lines.size) return false
        return LineGrouping.shouldGroup(
            bounds.map { OcrLineBox(it.left, it.top, it.right, it.bottom) },
            lines.sumOf { it.text.length },
        )
    }

    /**
     * The id is the String hash of text plus flattened bounds widened to Long, so equal text and
     * bounds always give equal ids. Bounds are copied so later changes to the caller's Rect do not
     * reach the region. Null confidences are skipped: 0.8, null, 0.6 averages to 0.7, and all null
     * gives null.
     */
    private fun region(
        source: String,
        bounds: Rect,
        confidences: List<Float?>,
        lineCount: Int,
        blockId: Long,
    ): OcrRegion =
        OcrRegion(
            id = "$source:${bounds.flattenToString()}".hashCode().toLong(),
            sourceText = source,
            bounds = Rect(bounds),
            confidence = confidences.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.toFloat(),
            sourceLineCount = lineCount,
            sourceBlockId = blockId,
        )

    /**
     * Null on an empty list; the first rect is copied because Rect.union grows its receiver, which
     * would otherwise alter the line box it came from.
     */
    private fun unionOf(rects: List<Rect>): Rect? {
        val first = rects.firstOrNull() ?: return null
        return Rect(first).apply { rects.drop(1).forEach(::union) }
    }

    /**
     * Releases the shared recognizer.
     */
    override fun close() {
        recognizer.close()
    }
}
