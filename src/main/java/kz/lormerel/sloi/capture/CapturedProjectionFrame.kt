/*
 * Holds a captured bitmap with its frame timestamp and epoch value.
 */
package kz.lormerel.sloi.capture

import android.graphics.Bitmap

data class CapturedProjectionFrame(
    val bitmap: Bitmap,
    val timestampNanos: Long,
    val epoch: Long,
)
