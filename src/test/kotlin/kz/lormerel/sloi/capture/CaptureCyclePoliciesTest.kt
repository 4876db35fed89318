/*
 * Exercises three plain policy objects without an Android runtime. CaptureRefreshPolicy turns
 * captured and observed fingerprints into a due time. CaptureCommitPolicy decides whether
 * translations prepared for one list of text anchors fit a later list, and how to reuse them.
 * ProjectionCalibration turns recorded frames into a verdict. Each test calls them in a fixed
 * order and checks the decision after each step, because every call changes the state the next one
 * sees.
 */
package kz.lormerel.sloi.capture

import kz.lormerel.sloi.capture.CaptureCommitPolicy.ReuseMismatch
import kz.lormerel.sloi.capture.ProjectionCalibration.Result
import kz.lormerel.sloi.ocr.TextAnchor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the translation session's capture cycle rests on, in the branches the service tests don't reach. */
class CaptureCyclePoliciesTest {
    /**
     * A uniform 24×40 fingerprint of 960 samples; multiplying by 0x010101 repeats the gray level
     * in the red, green and blue bytes, so frame(0) is black and frame(200) a light gray.
     */
    private fun frame(gray: Int) = FrameFingerprint.fromSamples(24, 40, IntArray(960) { gray * 0x010101 })

    @Test
    fun refreshIsDueWhenTheScreenSettlesOrAtTheLatestAfterTheFirstChange() {
        val policy = CaptureRefreshPolicy()
        // The baseline that later observations are compared with: the fingerprint and timestamp of
        // the last capture.
        policy.markCaptured(frame(0), timestampNanos = 100)
        // The same picture again, or an older frame, is no change.
        policy.observe(frame(0), timestampNanos = 200, nowMs = 1_000)
        // Timestamp 150 is older than the 200 already observed, so this differing frame is
        // ignored.
        policy.observe(frame(200), timestampNanos = 150, nowMs = 1_000)
        assertNull(policy.dueAtMs())
        // A change is due once the screen has been still for 500 ms...
        policy.observe(frame(200), timestampNanos = 300, nowMs = 1_000)
        policy.observe(frame(0), timestampNanos = 400, nowMs = 1_400)
        // The first change came at 1000 ms and the last at 1400 ms; 1400 + 500 = 1900 comes before
        // the 1000 + 1500 = 2500 cap, so 1900 wins.
        assertEquals(1_900L, policy.dueAtMs())
        // ...but a screen that keeps changing is refreshed 1500 ms after its first change.
        policy.observe(frame(200), timestampNanos = 500, nowMs = 2_200)
        // A further change at 2200 ms would settle at 2700, past the 2500 cap counted from the
        // first change, so the cap is returned.
        assertEquals(2_500L, policy.dueAtMs())
        assertTrue(policy.hasPendingChanges())
        // A capture settles it; one older than the last observed frame does not.
        policy.markCaptured(frame(200), timestampNanos = 450)
        assertTrue(policy.hasPendingChanges())
        policy.markCaptured(frame(200), timestampNanos = 500)
        assertNull(policy.dueAtMs())
        // Only an automatic capture taken after a change needs validation; a manual one never
        // does, even with changes.
        assertTrue(CaptureCommitPolicy.needsValidation(automatic = true, changedSinceCapture = true))
        assertFalse(CaptureCommitPolicy.needsValidation(automatic = false, changedSinceCapture = true))
    }

    @Test
    fun preparedTranslationsAreCommittedOnlyForTheSameTextAndReusedForMovedText() {
        // The four numbers are used as left, top, right and bottom, as the copies below move top
        // and bottom together.
        val buy = TextAnchor("立即购买", 10, 100, 200, 150)
        val order = TextAnchor("提交订单", 10, 300, 200, 350)
        // A running countdown is the same page; another price is not.
        val timer = TextAnchor("限时秒杀 还剩 02:15:09", 10, 200, 300, 250)
        // Only the countdown digits differ, and matches accepts it.
        assertTrue(CaptureCommitPolicy.matches(listOf(buy, timer), listOf(buy, timer.copy(text = "限时秒杀 还剩 02:15:08"))))
        val price = TextAnchor("券后 ¥59", 10, 200, 300, 250)
        // Same layout with a changed price is refused.
        assertFalse(CaptureCommitPolicy.matches(listOf(buy, price), listOf(buy, price.copy(text = "券后 ¥49"))))
        // Swapping the same two anchors is a mismatch, so order counts.
        assertFalse(CaptureCommitPolicy.matches(listOf(buy, order), listOf(order, buy)))
        assertFalse(CaptureCommitPolicy.matches(listOf(buy, order), listOf(buy, order.copy(text = "确认收货"))))

        // Scrolled by 80 px: each latest anchor points at its prepared translation.
        val scrolled = listOf(order.copy(top = 220, bottom = 270), buy.copy(top = 20, bottom = 70))
        // Both anchors moved up 80 px (300 to 220, 100 to 20); each entry is the index of the
        // prepared anchor for that position in the latest list, so order maps to 1 and buy to 0.
        assertEquals(listOf(1, 0), CaptureCommitPolicy.reusePlan(listOf(buy, order), scrolled).preparedIndexByLatest)
        // A different number of anchors is reported as COUNT before anything else is compared.
        assertEquals(ReuseMismatch.COUNT, CaptureCommitPolicy.reusePlan(listOf(buy, order), listOf(buy)).mismatch)
        // The same count with a text that was never prepared is reported as CONTENT.
        assertEquals(
            ReuseMismatch.CONTENT,
            CaptureCommitPolicy.reusePlan(listOf(buy, order), listOf(buy, order.copy(text = "确认收货", top = 0))).mismatch,
        )
        // The same text twice at new places cannot be told apart.
        val twice = listOf(buy, buy.copy(top = 300, bottom = 350))
        // Two equal texts both shifted by 10 px could pair either way, so no plan is guessed.
        assertEquals(
            ReuseMismatch.AMBIGUOUS,
            CaptureCommitPolicy.reusePlan(twice, twice.map { it.copy(top = it.top + 10, bottom = it.bottom + 10) }).mismatch,
        )
    }

    @Test
    fun calibrationNeedsTwoLaterFramesOfTheSameSurfaceWithoutTheProbe() {
        val calibration = ProjectionCalibration()
        // Each attempt restarts calibration for epoch 1 with visibleAfterNanos 100, records every
        // (timestamp, visible) pair under the chosen epoch with false, uniform and true as the
        // last three arguments, and returns the verdict.
        fun attempt(vararg frames: Pair<Long, Boolean>, epoch: Long = 1, uniform: Boolean = false): Result {
            calibration.begin(epoch = 1, visibleAfterNanos = 100)
            frames.forEach { (timestamp, visible) -> calibration.record(epoch, timestamp, visible, false, uniform, true) }
            return calibration.result
        }
        // One qualifying frame leaves the result undecided.
        assertEquals(Result.WAITING, attempt(101L to true))
        // Two distinct timestamps after 100, on the same epoch and not uniform, are enough.
        assertEquals(Result.CLEAN, attempt(101L to true, 102L to true))
        // A frame from before the probe showed, the same frame twice, a hidden probe, another
        // surface or a blank frame proves nothing.
        assertEquals(Result.MANUAL, attempt(100L to true))
        assertEquals(Result.MANUAL, attempt(101L to true, 101L to true))
        assertEquals(Result.MANUAL, attempt(101L to false))
        // The frames carry epoch 2 while calibration began at epoch 1.
        assertEquals(Result.MANUAL, attempt(101L to true, epoch = 2))
        assertEquals(Result.MANUAL, attempt(101L to true, uniform = true))
        // Once decided, the result stands until the next calibration begins.
        assertEquals(Result.MANUAL, calibration.record(1, 200, true, false, false, true))
        // reset goes back to UNKNOWN, the state before any begin.
        calibration.reset()
        assertEquals(Result.UNKNOWN, calibration.result)
    }
}
