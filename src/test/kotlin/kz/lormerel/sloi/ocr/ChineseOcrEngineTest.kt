/*
 * Draws six Chinese characters in black on a white 640×200 bitmap and runs ChineseOcrEngine on it.
 * It waits up to a minute for either the success or the error callback. It then checks two things:
 * the joined, whitespace-free text must contain the first four characters, and every region box
 * must lie near the drawn text.
 */
package kz.lormerel.sloi.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import kz.lormerel.sloi.model.OcrRegion
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChineseOcrEngineTest {
    @Test
    fun recognizesChineseTextDrawnOnABitmap() {
        val bitmap = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("欢迎光临本店", 40f, 120f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
        }
        var regions: List<OcrRegion>? = null
        var error: Exception? = null
        ChineseOcrEngine().use { engine ->
            engine.recognize(bitmap, onSuccess = { regions = it }, onError = { error = it })
            val deadline = System.currentTimeMillis() + 60_000
            // Recognition finishes on another thread and its callbacks are posted to the main
            // looper, so the loop sleeps and then idles that looper until a callback sets one of
            // the two results.
            while (regions == null && error == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val found = checkNotNull(regions) { "no OCR result: $error" }
        val text = found.joinToString("") { it.sourceText }.filterNot(Char::isWhitespace)
        assertTrue(text, "欢迎光临" in text)
        // The text starts at x=40 with its baseline at y=120, so the boxes allow 10 px of slack on
        // the left and expect nothing above y=40.
        assertTrue(found.all { it.bounds.left >= 30 && it.bounds.right <= 640 && it.bounds.top >= 40 })
    }
}
