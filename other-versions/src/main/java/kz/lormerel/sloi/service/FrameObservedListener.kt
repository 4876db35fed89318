/*
 * Function object that passes every observed capture frame to the service's onFrameObserved
 * handler and adds nothing of its own.
 */
package kz.lormerel.sloi.service

import kz.lormerel.sloi.capture.CaptureFrameObservation

internal class FrameObservedListener(private val service: ScreenTranslationService) : (CaptureFrameObservation) -> Unit {
    override fun invoke(observation: CaptureFrameObservation) {
        service.onFrameObserved(observation)
    }
}
