/*
 * Tests the pure rules behind the screen tools. ParcelTrackingExtractor picks tracking numbers
 * from OCR rows, ParcelOcrRows joins recognized boxes into rows, and ScreenDraftMemoryPolicy keeps
 * one screen's candidates and translation for a limited time. numbers() runs the extractor on the
 * given lines and keeps only the numbers, in the order they are returned.
 */
package kz.lormerel.sloi.tracking.parcels

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind the screen tools: tracking numbers in the recognized rows and the memory of the last screen. */
class ScreenParcelRulesTest {
    private fun numbers(vararg lines: String) = ParcelTrackingExtractor.extract(lines.toList()).map { it.trackingNumber }

    @Test
    fun carrierLabelsAcceptABareNumberOnlyOnALogisticsPage() {
        // A known carrier's label with a 12–18 digit number needs a logistics header and a delivery cue.
        assertEquals(listOf("123456789012"), numbers("物流详情", "顺丰速运: 123456789012", "已签收"))
        assertEquals(listOf("123456789013"), numbers("物流详情", "韵达速递：123456789013 复制", "运输中"))
        assertEquals(emptyList<String>(), numbers("顺丰速运: 123456789012"))
        // Two carrier rows are ambiguous; a non-carrier field or an unknown brand is no carrier row.
        assertEquals(emptyList<String>(), numbers("物流详情", "顺丰速运: 123456789012", "中通快递: 123456789014", "已签收"))
        assertEquals(emptyList<String>(), numbers("物流详情", "顺丰客服: 123456789012", "已签收"))
        assertEquals(emptyList<String>(), numbers("物流详情", "某某快递: 123456789012", "已签收"))
        // Courier-prefixed numbers need a logistics word; an order number is rejected even so.
        assertEquals(listOf("SF1234567890123"), numbers("快递单号 SF1234567890123"))
        assertEquals(emptyList<String>(), numbers("订单号: SF1234567890123"))
        // First-seen order, each number once, at most eight.
        val many = (10..19).map { "运单号: SF12345678900$it" }
        // Ten distinct numbers, SF1234567890010 to SF1234567890019, are listed twice; the result
        // holds the first eight, each once.
        assertEquals(many.take(8).map { it.removePrefix("运单号: ") }, numbers(*(many + many).toTypedArray()))
    }

    @Test
    fun rowsAreJoinedFromBoxesAndTakeASmallCarrierLogo() {
        // Each box is given as text, left, top, right, bottom, and the boxes are listed out of
        // order. The last box has zero width because its left equals its right.
        val rows = ParcelOcrRows.assemble(
            listOf(
                ParcelOcrLine("SF1234567890123", 120, 100, 400, 130),
                ParcelOcrLine("运单号:", 10, 102, 110, 128),
                // Too far right for the text height: a group of its own.
                ParcelOcrLine("复制", 900, 100, 960, 130),
                ParcelOcrLine("快递: 123456789012", 60, 295, 400, 325),
                // A logo lower than the row beside it: put in front of it.
                ParcelOcrLine("顺丰", 10, 304, 50, 316),
                // Blank and empty boxes are dropped.
                ParcelOcrLine(" ", 10, 500, 50, 520),
                ParcelOcrLine("物流详情", 10, 600, 10, 620),
            ),
        )
        // Rows come out top to bottom, with each group's words placed left to right and joined by
        // a space; here an empty string lies between neighbouring groups.
        assertEquals(listOf("运单号: SF1234567890123", "", "复制", "", "顺丰 快递: 123456789012"), rows)
        // With the logo the bare number is a carrier row's.
        assertEquals(listOf("SF1234567890123", "123456789012"), numbers("物流详情", *rows.toTypedArray(), "已签收"))
    }

    @Test
    fun memoryKeepsOneScreenUntilItExpires() {
        // The lifetime is 5 000 ms; a snapshot at time t counts from the last recordSource of the
        // same screen.
        val memory = ScreenDraftMemoryPolicy(5_000) { lines: List<String> -> ParcelTrackingExtractor.extract(lines) }
        val lines = listOf("运单号: SF1234567890123")
        val pairs = listOf("运单号: SF1234567890123" to "Номер накладной: SF1234567890123")

        // A translation before any source is ignored.
        memory.recordTranslation(pairs, 0)
        assertEquals(emptyList<Pair<String, String>>(), memory.snapshot(0).text)

        // recordSource returns the candidates it found, here one SF number.
        assertEquals(1, memory.recordSource(lines, "com.taobao.taobao", 1_000).size)
        memory.recordTranslation(pairs, 1_500)
        // The same screen again keeps the translation and starts the time over.
        memory.recordSource(lines.map { " $it " }, "com.taobao.taobao", 3_000)
        memory.snapshot(7_999).let {
            assertEquals(listOf("SF1234567890123"), it.candidates.map(TrackingCandidate::trackingNumber))
            assertEquals(pairs, it.text)
            assertEquals("com.taobao.taobao", it.sourcePackage)
        }
        // Once expired, the snapshot has no candidates, no text and an empty package.
        assertEquals(ScreenDraftMemoryPolicy.Snapshot<TrackingCandidate>(emptyList(), emptyList(), ""), memory.snapshot(8_000))

        // Another screen drops the translation of the last one.
        memory.recordSource(lines, "com.taobao.taobao", 9_000)
        memory.recordTranslation(pairs, 9_000)
        memory.recordSource(listOf("已签收"), "com.taobao.taobao", 9_500)
        // A new screen without numbers keeps its package but drops both the earlier candidates and
        // their translation.
        assertEquals(ScreenDraftMemoryPolicy.Snapshot<TrackingCandidate>(emptyList(), emptyList(), "com.taobao.taobao"), memory.snapshot(9_500))
    }
}
