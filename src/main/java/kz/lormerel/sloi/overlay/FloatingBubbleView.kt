/*
 * A circular overlay button that draws its state color, an optional count badge, a busy arc and an
 * optional capture probe grid. Raw touch events become drag deltas, taps or long presses, which
 * are passed to the callbacks. Setting state or parcelCount refreshes the accessibility
 * description and triggers a redraw.
 */
package kz.lormerel.sloi.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.hypot
import kotlin.math.min

/**
 * The draggable "S" bubble. Taps, long-press and drag are told apart in
 * onTouchEvent.
 */
internal class FloatingBubbleView(
    context: Context,
    private val onMove: (dx: Int, dy: Int) -> Unit,
    private val onTap: () -> Unit,
    private val onLongPress: () -> Unit,
) : View(context) {

    /**
     * Pixels per dp, which scales every size drawn here and the drag threshold.
     */
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(11, 18, 30)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    var state: BubbleState = BubbleState.READY
        set(value) { field = value; updateDescription(); invalidate() }

    /**
     * Negative counts are stored as 0, so the badge and description text are hidden for them.
     */
    var parcelCount: Int = 0
        set(value) { field = value.coerceAtLeast(0); updateDescription(); invalidate() }

    init {
        // Software layer so the shadow under the circle is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        elevation = 10f * density
        isClickable = true
        isLongClickable = true
        isFocusable = true
        // Assigning the property here runs its setter, so contentDescription is filled before
        // first use. The initializer on the property alone does not call the setter.
        state = BubbleState.READY
    }

    private var downRawX = 0f
    private var downRawY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var downAt = 0L
    private var dragged = false

    private fun updateDescription() {
        val stateText = when (state) {
            BubbleState.READY -> "Нажмите, чтобы перевести экран, или перетащите кнопку"
            BubbleState.ACTIVE -> "Перевод включён. Нажмите, чтобы остановить, или перетащите кнопку"
            BubbleState.BUSY -> "SLOI обрабатывает экран. Нажмите, чтобы остановить, или перетащите кнопку"
            BubbleState.RESULT -> "Перевод показан. Нажмите, чтобы убрать, или перетащите кнопку"
            BubbleState.ERROR -> "SLOI: ошибка перевода. Нажмите, чтобы повторить"
        }
        // The count suffix is added only when parcelCount is above zero.
        contentDescription = "$stateText. Удерживайте S, чтобы открыть инструменты" +
            if (parcelCount > 0) ". Возможных трек-номеров: $parcelCount" else ""
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val diameter = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // Leaves 2dp of margin so the circle's edge is not clipped at the view bounds.
        val radius = diameter / 2f - (2f * density)

        val baseColor = when (state) {
            BubbleState.ERROR -> Color.rgb(255, 105, 110)
            BubbleState.BUSY, BubbleState.ACTIVE, BubbleState.RESULT -> Color.rgb(126, 226, 255)
            else -> Color.rgb(108, 242, 194)
        }
        fill.color = baseColor
        fill.setShadowLayer(10f * density, 0f, 3f * density, 0x55000000)
        canvas.drawCircle(cx, cy, radius, fill)

        text.textSize = diameter * 0.42f
        // Ascent is negative, so this puts the visual middle of the glyph on cy.
        val baseline = cy - (text.ascent() + text.descent()) / 2f
        canvas.drawText("S", cx, baseline, text)

        if (parcelCount > 0) {
            fill.clearShadowLayer()
            fill.color = Color.WHITE
            canvas.drawCircle(width - 11f * density, 11f * density, 9f * density, fill)
            text.textSize = 11f * density
            val countBaseline = 11f * density - (text.ascent() + text.descent()) / 2f
            // The badge shows at most one digit: a count of 14 is drawn as "9".
            canvas.drawText(min(parcelCount, 9).toString(), width - 11f * density, countBaseline, text)
        }
        if (state == BubbleState.BUSY) {
            ring.color = Color.WHITE
            val inset = 5f * density
            ringBounds.set(inset, inset, width - inset, height - inset)
            canvas.drawArc(ringBounds, -85f, 245f, false, ring)
            // Each draw while BUSY schedules another draw in 350 ms, so redraws keep repeating
            // until the state changes.
            postInvalidateDelayed(350)
        }
        if (captureProbeEnabled) {
            fill.clearShadowLayer()
            val probe = captureProbeBounds()
            // Example: a 100x100 view gives probe bounds 18..82 by 32..68, so each cell is 16x9.
            val cellWidth = probe.width() / CaptureProbePattern.COLUMNS
            val cellHeight = probe.height() / CaptureProbePattern.ROWS
            CaptureProbePattern.colors.forEachIndexed { index, color ->
                val column = index % CaptureProbePattern.COLUMNS
                val row = index / CaptureProbePattern.COLUMNS
                fill.color = color
                canvas.drawRect(
                    probe.left + column * cellWidth,
                    probe.top + row * cellHeight,
                    probe.left + (column + 1) * cellWidth,
                    probe.top + (row + 1) * cellHeight,
                    fill,
                )
            }
            // Becomes true only after a draw with the probe enabled. Any assignment to
            // captureProbeEnabled resets it to false.
            captureProbeDrawn = true
        }
    }

    private val ringBounds = RectF()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * The central rectangle covering 64% of the width and 36% of the height.
     */
    internal fun captureProbeBounds(): RectF =
        RectF(0.18f * width, 0.32f * height, 0.82f * width, 0.68f * height)

    internal var captureProbeEnabled = false
        set(value) {
            field = value
            captureProbeDrawn = false
            invalidate()
        }

    internal var captureProbeDrawn = false
        private set

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downRawX = event.rawX
            downRawY = event.rawY
            lastRawX = event.rawX
            lastRawY = event.rawY
            downAt = SystemClock.uptimeMillis()
            dragged = false
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // Deltas are measured from the previous event, not from the down point.
            val dx = event.rawX - lastRawX
            val dy = event.rawY - lastRawY
            // The gesture counts as a drag once the finger is more than 6dp from the down point,
            // which is 12px at density 2. The flag then stays set until the next ACTION_DOWN, and
            // movement before the threshold is not forwarded.
            if (hypot(event.rawX - downRawX, event.rawY - downRawY) >
                6f * density) {
                dragged = true
            }
            // toInt() truncates, so the fractional part of each delta is dropped.
            if (dragged) onMove(dx.toInt(), dy.toInt())
            lastRawX = event.rawX
            lastRawY = event.rawY
            true
        }
        MotionEvent.ACTION_UP -> {
            val elapsed = SystemClock.uptimeMillis() - downAt
            when {
                // A drag suppresses both tap and long press. A held, undragged press of 550 ms or
                // more counts as a long press, and anything shorter counts as a tap.
                !dragged && elapsed >= 550 -> performLongClick()
                !dragged -> performClick()
            }
            true
        }
        // A cancelled gesture is consumed without calling any callback.
        MotionEvent.ACTION_CANCEL -> true
        else -> super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // The super call keeps the standard click handling, such as the accessibility click event,
        // before onTap runs.
        super.performClick()
        onTap()
        return true
    }

    override fun performLongClick(): Boolean {
        // The super call is skipped, so only the haptic feedback and onLongPress run.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onLongPress()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Adds a labelled long-click action so accessibility services can open the tools without a
        // timed press.
        info.addAction(AccessibilityNodeInfo.AccessibilityAction(
            AccessibilityNodeInfo.ACTION_LONG_CLICK,
            "Открыть инструменты SLOI",
        ))
    }
}
