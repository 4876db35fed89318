/*
 * Grants at most a fixed number of acquisitions, 40 by default, under a lock.
 */
package kz.lormerel.sloi.capture

class CaptureDiagnosticBudget(private var remaining: Int = 40) {
    fun tryAcquire(): Boolean = synchronized(this) {
        if (remaining <= 0) return false
        remaining--
        true
    }
}
