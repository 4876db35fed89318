/*
 * Resumes a coroutine with a JavaScript evaluation result, turning null into empty and stripping
 * surrounding quotes, unless the continuation is no longer active.
 */
package kz.lormerel.sloi

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

private class EvaluateParcelCallback(
    private val continuation: CancellableContinuation<String>
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (continuation.isActive) {
            continuation.resume((value ?: "").trim('"'))
        }
    }
}
