/*
 * When a Compose DisposableEffect is disposed, removes the given observer from the activity's
 * lifecycle, undoing its registration.
 */
package kz.lormerel.sloi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = activity.lifecycle.removeObserver(observer)
}
