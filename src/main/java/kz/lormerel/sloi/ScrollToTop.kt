/*
 * Animates the page scroll back to offset zero and suspends until the animation ends.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTop(pageScroll: ScrollState) = pageScroll.animateScrollTo(0)
