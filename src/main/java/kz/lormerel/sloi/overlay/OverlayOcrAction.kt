/*
 * Each action bundles three flags for the coordinator: whether the current frame stays visible,
 * whether to translate, and whether to clear the frame.
 */
package kz.lormerel.sloi.overlay

/** What the coordinator should do with one completed OCR generation. */
enum class OverlayOcrAction(
    val keepCurrentFrameVisible: Boolean,
    val shouldTranslate: Boolean,
    val shouldClearFrame: Boolean
) {
    KEEP_CURRENT(keepCurrentFrameVisible = true, shouldTranslate = false, shouldClearFrame = false),
    /**
     * Carries the same flags as KEEP_CURRENT, so only the constant itself tells the two apart.
     */
    KEEP_AND_RETRY(keepCurrentFrameVisible = true, shouldTranslate = false, shouldClearFrame = false),
    TRANSLATE_AND_SHOW(keepCurrentFrameVisible = false, shouldTranslate = true, shouldClearFrame = false),
    TRANSLATE_AND_SWAP(keepCurrentFrameVisible = true, shouldTranslate = true, shouldClearFrame = false),
    CLEAR_EMPTY(keepCurrentFrameVisible = false, shouldTranslate = false, shouldClearFrame = true)
}
