/*
 * Function object that relays each internal UI visibility change to the service.
 */
package kz.lormerel.sloi.service

internal class InternalUiVisibilityListener(private val service: ScreenTranslationService) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        service.onInternalUiVisibility(visible)
    }
}
