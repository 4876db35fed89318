/*
 * Builds a vertical panel that lists a render frame's translated regions in reading order, top to
 * bottom and then left to right. The list sits in a scrolling area between a title block and a
 * close button that calls onClose. Everything is built once in the initializer, so the panel shows
 * the frame's regions only as they were at construction.
 */
package kz.lormerel.sloi.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.comparisons.compareBy
import kotlin.math.roundToInt
import kz.lormerel.sloi.model.RenderFrame

/**
 * Complete-text reading mode with a close button.
 */
class ReadingPanelView(
    context: Context,
    frame: RenderFrame,
    onClose: () -> Unit
) : LinearLayout(context) {
    private val density = resources.displayMetrics.density

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        setBackgroundColor(Color.rgb(14, 23, 34))
        // Because the panel is clickable, it consumes taps, so they do not fall through to views
        // beneath it.
        isClickable = true
        elevation = dp(12).toFloat()
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        addView(label("Полный текст экрана", 20f, Color.WHITE, bold = true))
        addView(label(
            "Только текущий переведённый экран. Скрытые участки страницы сюда не входят.",
            15f,
            Color.rgb(208, 222, 232)
        ).apply { setPadding(0, dp(8), 0, dp(12)) })

        val content = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        // Regions are sorted by top edge, with the left edge breaking ties, so regions on the same
        // row read left to right.
        frame.regions
            .sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
            .forEach { region ->
                val source = region.sourceText.trim()
                val translation = region.translatedText.trim()
                // A region whose trimmed translation is blank is skipped entirely, along with its
                // source line and divider.
                if (translation.isEmpty()) return@forEach

                // The source line appears only when it differs from the translation, so
                // untranslated text is not shown twice.
                if (source.isNotEmpty() && source != translation) {
                    content.addView(label(source, 15f, Color.rgb(182, 201, 214)).apply {
                        setPadding(0, dp(10), 0, dp(4))
                    })
                }
                content.addView(label(translation, 18f, Color.WHITE, bold = true).apply {
                    setPadding(0, dp(2), 0, dp(12))
                })
                // A 1dp divider follows every region that is shown, including the last one.
                content.addView(View(context).apply {
                    setBackgroundColor(Color.rgb(55, 73, 88))
                }, LayoutParams(LayoutParams.MATCH_PARENT, dp(1)))
            }

        // Zero height with weight 1 lets the scroll area fill whatever space the title block and
        // the button leave.
        addView(ScrollView(context).apply {
            isFillViewport = true
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        addView(Button(context).apply {
            text = "Закрыть полный текст"
            textSize = 16f
            isAllCaps = false
            minimumHeight = dp(48)
            setTextColor(Color.rgb(10, 27, 28))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(108, 242, 194))
            setOnClickListener { onClose() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
    }

    private fun label(
        value: String,
        size: Float,
        color: Int,
        bold: Boolean = false
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        isSingleLine = false
        setHorizontallyScrolling(false)
        setLineSpacing(dp(2).toFloat(), 1f)
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(12) gives 33.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()
}
