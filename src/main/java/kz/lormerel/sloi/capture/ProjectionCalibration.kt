/*
 * begin moves to WAITING with an epoch and a visibility cutoff. Each later record call must match
 * that epoch and be visible and geometry-supported. It must also be later than both the cutoff and
 * the previous evidence, and show neither the probe nor a nearly uniform frame. The first frame
 * that breaks any of these locks MANUAL. Once left, WAITING returns only through begin.
 */
package kz.lormerel.sloi.capture

/**
 * The probe must be absent across two later, epoch-matched frames to give
 * CLEAN; any other evidence, or fail(), gives MANUAL.
 */
class ProjectionCalibration {
    enum class Result { UNKNOWN, WAITING, CLEAN, MANUAL }

    var result: Result = Result.UNKNOWN
        private set
    private var epoch = -1L
    private var visibleAfterNanos = Long.MAX_VALUE
    private var absentFrames = 0
    private var lastEvidenceNanos = 0L

    fun reset() {
        result = Result.UNKNOWN
        epoch = -1L
        absentFrames = 0
        lastEvidenceNanos = 0L
    }

    fun begin(epoch: Long, visibleAfterNanos: Long) {
        reset()
        this.epoch = epoch
        this.visibleAfterNanos = visibleAfterNanos
        result = Result.WAITING
    }

    fun record(
        epoch: Long,
        timestampNanos: Long,
        visible: Boolean,
        containsProbe: Boolean,
        nearlyUniform: Boolean,
        geometrySupported: Boolean
    ): Result {
        if (result != Result.WAITING) return result
        // With a cutoff of 5, frames at 10 and then 20 give CLEAN; a repeated timestamp of 10
        // gives MANUAL.
        if (epoch != this.epoch ||
            !visible ||
            !geometrySupported ||
            timestampNanos <= visibleAfterNanos ||
            timestampNanos <= lastEvidenceNanos ||
            containsProbe ||
            nearlyUniform
        ) {
            result = Result.MANUAL
            return result
        }
        lastEvidenceNanos = timestampNanos
        if (++absentFrames >= 2) result = Result.CLEAN
        return result
    }

    fun fail() {
        result = Result.MANUAL
    }
}
