// Stand-in for ML Kit's TextRecognizer (not served here): runs Debian's tesseract CLI on the
// bitmap (written to a temporary PNG) on a background thread and builds Text from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val language: String) : Closeable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<Text> {
        if (closed) return Tasks.forException(IllegalStateException("TextRecognizer is closed"))
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(recognize(image.bitmap))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    override fun close() {
        closed = true
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        val errors = File.createTempFile("ocr", ".err")
        try {
            png.outputStream().use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Bitmap.compress failed" }
            }
            // ML Kit recognizes text in process, but here the task fails with an IOException when
            // tesseract is not on the PATH or exits with a nonzero status.
            val process = ProcessBuilder("tesseract", png.path, "-", "-l", language, "--psm", "3", "tsv")
                .redirectError(errors)
                .start()
            val tsv = process.inputStream.bufferedReader().use { it.readText() }
            val exit = process.waitFor()
            if (exit != 0) throw IOException("tesseract exited with $exit: ${errors.readText().trim()}")
            return parseTsv(tsv)
        } finally {
            png.delete()
            errors.delete()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }
    }
}

private class LineDraft(val box: Rect) {
    val elements = mutableListOf<Text.Element>()
    val confidences = mutableListOf<Float>()

    fun build(): Text.Line? = if (elements.isEmpty()) null else Text.Line(
        text = elements.map { it.text }.reduce { acc, word ->
            if (acc.endsWithHan() && word.startsWithHan()) acc + word else "$acc $word"
        },
        boundingBox = box,
        confidence = confidences.average().toFloat(),
        elements = elements,
    )
}

/** Rows: level page_num block_num par_num line_num word_num left top width height conf text. */
private fun parseTsv(tsv: String): Text {
    val blocks = mutableListOf<MutableList<LineDraft>>()
    for (row in tsv.lineSequence()) {
        val columns = row.split('\t', limit = 12)
        if (columns.size < 12) continue
        when (columns[0]) {
            "2" -> blocks += mutableListOf<LineDraft>()
            "4" -> blocks.lastOrNull()?.add(LineDraft(columns.box()))
            "5" -> {
                val word = columns[11].trim()
                val line = blocks.lastOrNull()?.lastOrNull()
                if (word.isEmpty() || line == null) continue
                line.elements += Text.Element(word, columns.box())
                line.confidences += (columns[10].toFloat() / 100f).coerceIn(0f, 1f)
            }
        }
    }
    return Text(blocks.mapNotNull { drafts ->
        drafts.mapNotNull(LineDraft::build).takeIf { it.isNotEmpty() }?.let(Text::TextBlock)
    })
}

private fun List<String>.box(): Rect {
    val (left, top, width, height) = subList(6, 10).map(String::toInt)
    return Rect(left, top, left + width, top + height)
}

// Han characters and CJK / full-width punctuation are written without spaces between them.
private fun isHan(codePoint: Int) = Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN ||
    codePoint in 0x3000..0x303F || codePoint in 0xFF00..0xFFEF

private fun String.startsWithHan() = isHan(codePointAt(0))

private fun String.endsWithHan() = isHan(codePointBefore(length))
