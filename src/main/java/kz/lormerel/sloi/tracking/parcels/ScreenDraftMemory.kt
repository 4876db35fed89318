/*
 * Keeps a process-wide draft of recent screen text and tracking candidates. It wraps
 * ScreenDraftMemoryPolicy, passes the current elapsedRealtime to every call, and uses
 * ParcelTrackingExtractor to parse source lines. Every public call holds the object's lock.
 */
package kz.lormerel.sloi.tracking.parcels

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kz.lormerel.sloi.model.RenderFrame

object ScreenDraftMemory {
    /**
     * Two minutes.
     */
    const val TTL_MS: Long = 2 * 60 * 1000L

    private val state = ScreenDraftMemoryPolicy<TrackingCandidate>(TTL_MS) { text ->
        ParcelTrackingExtractor.extract(text)
    }
    private val main = Handler(Looper.getMainLooper())
    private val clearExpired = Runnable { synchronized(this) { state.expire(SystemClock.elapsedRealtime()) } }

    @Synchronized
    fun recordSource(lines: List<String>, source: String): List<TrackingCandidate> {
        val extracted = state.recordSource(lines, source, SystemClock.elapsedRealtime())
        // Dropping the pending task before posting keeps only one expiry scheduled. This restarts
        // the full TTL from the latest source.
        main.removeCallbacks(clearExpired)
        main.postDelayed(clearExpired, TTL_MS)
        return extracted
    }

    @Synchronized
    fun recordTranslation(frame: RenderFrame) {
        val pairs = frame.regions
            .take(150)
            .map { it.sourceText to it.translatedText }
        state.recordTranslation(pairs, SystemClock.elapsedRealtime())
    }

    @Synchronized
    fun clearTranslation() {
        state.clearTranslation(SystemClock.elapsedRealtime())
    }

    @Synchronized
    fun snapshot(): Snapshot =
        state.snapshot(SystemClock.elapsedRealtime()).let {
            Snapshot(
                candidates = it.candidates,
                text = it.text,
                sourcePackage = it.sourcePackage
            )
        }

    @Synchronized
    fun clear() {
        // Cancels the pending expiry before clearing, so no stale task runs later.
        main.removeCallbacks(clearExpired)
        state.clear()
    }

    /**
     * Mirrors the policy's snapshot fields so callers do not depend on the policy's own snapshot
     * type.
     */
    data class Snapshot(
        val candidates: List<TrackingCandidate>,
        val text: List<Pair<String, String?>>,
        val sourcePackage: String
    )
}
