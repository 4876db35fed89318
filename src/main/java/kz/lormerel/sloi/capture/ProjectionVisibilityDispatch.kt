package kz.lormerel.sloi.capture

/**
 * Makes visibility callbacks closable. A callback may already be queued when
 * the dispatch closes, so isClosed is checked again when the posted action runs.
 */
class ProjectionVisibilityDispatch(
    private val post: (() -> Unit) -> Unit,
    private val isClosed: () -> Boolean,
    private val onVisibilityChanged: (Boolean) -> Unit
) {
    fun dispatch(visible: Boolean) {
        // This only avoids posting after close. It cannot cancel an action already queued.
        if (isClosed()) return
        post {
            if (!isClosed()) onVisibilityChanged(visible)
        }
    }
}
