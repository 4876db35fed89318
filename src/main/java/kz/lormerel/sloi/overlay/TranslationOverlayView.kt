/*
 * Draws translated text over regions of a captured frame, giving each region a filled box and a
 * text layout sized to fit inside it. onDraw maps frame coordinates onto this view through a
 * viewport lookup and OverlayCoordinateMapper, then shifts by an accumulated scroll offset.
 * Layouts are built on first draw and cached against the frame instance and canvas scale;
 * showFrame and clear drop that cache and reset the offset. For each region a box is chosen, the
 * font size is binary-searched to fit it, and short single-line labels that still don't fit are
 * retried in a wider box.
 */
package kz.lormerel.sloi.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.model.RenderRegion

@SuppressLint("ViewConstructor")
internal class TranslationOverlayView(context: Context) : View(context) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val scaledDensity = resources.displayMetrics.scaledDensity
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = HighContrastOverlayStyle.BACKGROUND_COLOR
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, 600, false)
        color = HighContrastOverlayStyle.TEXT_COLOR
    }

    /**
     * Frame being shown; null means onDraw draws nothing.
     */
    private var frame: RenderFrame? = null
    /**
     * Cache key for preparedRegions. The NaN scales never compare equal to anything, so the !=
     * checks in prepareRegions fail until a real scale is stored.
     */
    private var preparedFrame: RenderFrame? = null
    private var preparedScaleX = Float.NaN
    private var preparedScaleY = Float.NaN
    private var preparedRegions: List<PreparedRegion> = emptyList()
    /**
     * Scroll shift in frame units, since it is applied after canvas.scale; reset whenever the
     * frame changes.
     */
    private var contentOffsetX = 0f
    private var contentOffsetY = 0f

    fun showFrame(value: RenderFrame) {
        frame = value
        // Clearing here forces a rebuild even when the same frame instance is shown again, which
        // the identity check alone would miss.
        clearPreparedRegions()
        contentOffsetX = 0f
        contentOffsetY = 0f
        postInvalidateOnAnimation()
    }

    fun hasFrame(): Boolean = frame != null

    fun clear() {
        frame = null
        clearPreparedRegions()
        contentOffsetX = 0f
        contentOffsetY = 0f
        invalidate()
    }

    fun offsetForScroll(scrollDeltaX: Int, scrollDeltaY: Int) {
        val current = frame ?: return
        // Content moves opposite to the scroll and is clamped to one frame size each way, e.g.
        // width 1080, offset -900 and delta 300 give -1080, not -1200.
        contentOffsetX = (contentOffsetX - scrollDeltaX).coerceIn(-current.width.toFloat(), current.width.toFloat())
        contentOffsetY = (contentOffsetY - scrollDeltaY).coerceIn(-current.height.toFloat(), current.height.toFloat())
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = frame ?: return
        // A zero-sized frame has no usable mapping, so nothing is drawn.
        if (current.width <= 0 || current.height <= 0) return

        // Drawing is skipped when there is no window manager or no viewport for this frame.
        val viewport = windowManager?.captureViewportFor(this, current.width, current.height)
            ?: return
        val window = IntArray(2).also { getLocationOnScreen(it) }
        val transform = OverlayCoordinateMapper.create(
            frameWidth = current.width,
            frameHeight = current.height,
            displayLeft = viewport.left,
            displayTop = viewport.top,
            displayWidth = viewport.width,
            displayHeight = viewport.height,
            overlayScreenX = window[0],
            overlayScreenY = window[1],
        )
        // Order matters: the mapped offset and scale come first, so the later content offset is in
        // frame pixels, e.g. 100 frame pixels moves 100 × scaleX on screen.
        canvas.save()
        canvas.translate(transform.offsetX, transform.offsetY)
        canvas.scale(transform.scaleX, transform.scaleY)
        canvas.translate(contentOffsetX, contentOffsetY)
        // Prepared after the transform is known, because font sizes depend on scaleY.
        val regions = prepareRegions(
            current = current,
            scaleX = transform.scaleX,
            scaleY = transform.scaleY,
        )
        // All backgrounds are drawn before any text, so where boxes overlap a later box cannot
        // hide an earlier region's text.
        for (region in regions) canvas.drawRect(region.box, backgroundPaint)
        for (region in regions) {
            // Centers the layout vertically, e.g. box height 60 and layout height 40 put the text
            // 10 below the box top.
            val textTop = region.box.top + (region.box.height() - region.layout.height) / 2f
            canvas.save()
            // Clipping stops lines taller than the box from spilling onto neighbours.
            canvas.clipRect(region.box)
            canvas.translate(region.box.left, textTop)
            region.layout.draw(canvas)
            canvas.restore()
        }
        canvas.restore()
    }

    private fun clearPreparedRegions() {
        preparedFrame = null
        preparedRegions = emptyList()
    }

    private fun prepareRegions(
        current: RenderFrame,
        scaleX: Float,
        scaleY: Float,
    ): List<PreparedRegion> {
        // Rebuilds only when the frame instance (identity, not equality) or either scale changes;
        // scaleX changes also trigger a rebuild even though only scaleY is used.
        if (
            preparedFrame !== current ||
            preparedScaleX != scaleX ||
            preparedScaleY != scaleY
        ) {
            // Regions whose box cannot be chosen come back null and are dropped.
            preparedRegions = current.regions.mapNotNull { region ->
                prepareRegion(
                    region = region,
                    current = current,
                    scaleY = scaleY,
                )
            }
            preparedFrame = current
            preparedScaleX = scaleX
            preparedScaleY = scaleY
        }
        return preparedRegions
    }

    private fun prepareRegion(
        region: RenderRegion,
        current: RenderFrame,
        scaleY: Float,
    ): PreparedRegion? {
        val bounds = region.bounds
        // Average source line height, e.g. 90 px tall with 3 lines gives 30; a count of 0 is
        // treated as 1.
        val originalLineHeight = bounds.height().toFloat() / region.sourceLineCount.coerceAtLeast(1)
        // A single-line region at most four times as wide as tall, e.g. 200×50 qualifies and
        // 201×50 does not.
        val shortLabel = region.sourceLineCount == 1 && bounds.width() <= bounds.height() * 4
        var selection = selectedBox(bounds, region, current, singleLineExpansion = false) ?: return null
        var fitted = fitRegion(region, originalLineHeight, scaleY, shortLabel, selection)
        // The wider box is used only if it is larger in some dimension; otherwise the first,
        // incomplete fit is kept.
        if (!fitted.complete && shortLabel) {
            val wideSelection = selectedBox(bounds, region, current, singleLineExpansion = true)
            if (
                wideSelection != null &&
                (
                    wideSelection.width() > selection.width() ||
                        wideSelection.height() > selection.height()
                )
            ) {
                selection = wideSelection
                fitted = fitRegion(region, originalLineHeight, scaleY, shortLabel, selection)
            }
        }
        return PreparedRegion(selection, fitted.layout)
    }

    private fun fitRegion(
        region: RenderRegion,
        originalLineHeight: Float,
        canvasScaleY: Float,
        shortLabel: Boolean,
        box: RectF,
    ): FittedText =
        fitText(
            text = region.translatedText,
            width = max(1, box.width().toInt()),
            height = max(1, box.height().toInt()),
            originalLineHeight = originalLineHeight,
            sourceLineCount = region.sourceLineCount,
            canvasScaleY = canvasScaleY,
            shortLabel = shortLabel,
        )

    private fun selectedBox(
        rect: Rect,
        region: RenderRegion,
        frame: RenderFrame,
        singleLineExpansion: Boolean,
    ): RectF? {
        // A null result here makes the whole region skipped.
        val textBounds = HighContrastOverlayStyle.textBounds(
            source = rect.toReadabilityBounds(),
            verifiedBounds = region.textBounds?.toReadabilityBounds(),
            allowExpansion = singleLineExpansion,
            frameWidth = frame.width,
            frameHeight = frame.height,
        ) ?: return null
        return RectF(
            textBounds.left.toFloat(),
            textBounds.top.toFloat(),
            textBounds.right.toFloat(),
            textBounds.bottom.toFloat(),
        )
    }

    private fun Rect.toReadabilityBounds(): ReadabilityBounds =
        ReadabilityBounds(left, top, right, bottom)

    private fun fitText(
        text: String,
        width: Int,
        height: Int,
        originalLineHeight: Float,
        sourceLineCount: Int,
        canvasScaleY: Float,
        shortLabel: Boolean,
    ): FittedText {
        // Collapses all whitespace, so source line breaks never force breaks in the translation.
        val compact = text.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        // Cap in frame units, divided by scaleY so the drawn size stays fixed after canvas
        // scaling, e.g. scaledDensity 2 and scaleY 0.5 give 10.5 × 2 / 0.5 = 42; the 0.01 floor
        // avoids dividing by zero.
        val maxSize = (if (shortLabel) 8.5f else 10.5f) * scaledDensity / canvasScaleY.coerceAtLeast(0.01f)
        // Lower bound is the cap or 78% of box height, whichever is smaller, but at least 1.
        var low = min(maxSize, height * 0.78f).coerceAtLeast(1f)
        // Keep overlay text visually close to the source text instead of shrinking
        // every paragraph to the smallest size that happens to fit the measured box.
        var high = maxOf(low, originalLineHeight * 0.88f)
        // Starting from the low size guarantees a layout is returned even if nothing fits.
        var best = buildLayout(compact, width, height, low, sourceLineCount, shortLabel)
        // Eight halvings of [low, high], e.g. 20..36 tries 28 first, then 32 if 28 fits or 24 if
        // not.
        repeat(8) {
            val middle = (low + high) / 2f
            val candidate = buildLayout(compact, width, height, middle, sourceLineCount, shortLabel)
            if (fitsWithoutEllipsis(candidate, compact.length, height)) {
                best = candidate
                low = middle
            } else {
                high = middle
            }
        }
        // Completeness is rechecked because best may still be the unfitted starting layout.
        return FittedText(best, fitsWithoutEllipsis(best, compact.length, height))
    }

    private fun buildLayout(
        text: String,
        width: Int,
        height: Int,
        fontSize: Float,
        sourceLineCount: Int,
        shortLabel: Boolean,
    ): StaticLayout {
        // Copied so sizing a candidate never changes the shared textPaint.
        val paint = TextPaint(textPaint).apply {
            textSize = fontSize
            textLocale = Locale.forLanguageTag("ru")
        }
        // Approximate line height matching the 0.94 spacing multiplier set below.
        val lineHeight = ((paint.fontMetrics.descent - paint.fontMetrics.ascent) * 0.94f)
            .coerceAtLeast(1f)
        // E.g. height 100 and line height 23.5 give 4 lines, then clamped to 1..2 for short labels
        // or 1..5 otherwise.
        val maxLines = (height / lineHeight).toInt().coerceIn(1, if (shortLabel) 2 else 5)
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(
                if (sourceLineCount == 1 && text.length <= 22) {
                    Layout.Alignment.ALIGN_CENTER
                } else {
                    Layout.Alignment.ALIGN_NORMAL
                },
            )
            .setIncludePad(false)
            .setLineSpacing(0f, 0.94f)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * True only if the layout fits the height, has lines, the last line is not ellipsized, and the
     * last line reaches the end of the text, which also catches text dropped by maxLines.
     */
    private fun fitsWithoutEllipsis(layout: StaticLayout, textLength: Int, height: Int): Boolean =
        layout.height <= height &&
            layout.lineCount != 0 &&
            layout.getEllipsisCount(layout.lineCount - 1) == 0 &&
            layout.getLineEnd(layout.lineCount - 1) >= textLength

    /**
     * complete is false when the best layout found is still truncated or too tall.
     */
    private data class FittedText(
        val layout: StaticLayout,
        val complete: Boolean,
    )

    /**
     * Box in frame coordinates with its laid-out text, ready for onDraw.
     */
    private data class PreparedRegion(
        val box: RectF,
        val layout: StaticLayout,
    )
}
