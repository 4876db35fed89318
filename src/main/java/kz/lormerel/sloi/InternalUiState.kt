/*
 * Publishes whether an app screen is visible, from the set of started activities plus a pending
 * open, and notifies listeners only when the value changes. beginOpen reports true at once and
 * activityStarted confirms it. Stops and the open timeout re-check the state later, in runnables
 * posted to the main looper.
 */
package kz.lormerel.sloi

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Процесс-локальный признак видимости внутреннего экрана Слои.
 */
internal object InternalUiState {
    private val main = Handler(Looper.getMainLooper())
    private val started = mutableSetOf<Activity>()
    private val listeners = linkedSetOf<(Boolean) -> Unit>()
    private var pendingOpen = false
    @Volatile
    var visible = false
        private set

    /** Сразу публикует видимость; через 2 с состояние пересчитывается, если Activity так и не стартовала. */
    fun beginOpen() {
        pendingOpen = true
        main.removeCallbacks(finishOpen)
        main.removeCallbacks(finishStop)
        publish(true)
        main.postDelayed(finishOpen, 2000)
    }

    /**
     * Visibility falls back to whether any activity is actually started.
     */
    fun cancelOpen() {
        pendingOpen = false
        main.removeCallbacks(finishOpen)
        publish(started.isNotEmpty())
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
        // A new listener gets the current value at once, even if it never changes later.
        listener(visible)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    internal fun activityStarted(activity: Activity) {
        started.add(activity)
        pendingOpen = false
        main.removeCallbacks(finishOpen)
        main.removeCallbacks(finishStop)
        publish(true)
    }

    internal fun activityStopped(activity: Activity) {
        started.remove(activity)
        // Короткая задержка, чтобы переход между Activity не сбрасывал видимость.
        main.removeCallbacks(finishStop)
        main.postDelayed(finishStop, 250)
    }

    private val finishOpen: Runnable = Runnable {
        pendingOpen = false
        publish(started.isNotEmpty())
    }

    private val finishStop: Runnable = Runnable {
        // A stop is ignored while an open is pending, so a short gap before the next activity
        // starts keeps visible true.
        publish(pendingOpen || started.isNotEmpty())
    }

    private fun publish(value: Boolean) {
        if (visible != value) {
            visible = value
            // Iterating over a copy lets a listener remove itself during notification without a
            // ConcurrentModificationException.
            listeners.toList().forEach { it(value) }
        }
    }
}
