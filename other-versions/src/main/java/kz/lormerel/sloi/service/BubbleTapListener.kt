/*
 * Function object that forwards each bubble tap to the service's handleBubbleTap.
 */
package kz.lormerel.sloi.service

internal class BubbleTapListener(private val service: ScreenTranslationService) : () -> Unit {
    override fun invoke() {
        service.handleBubbleTap()
    }
}
