package kz.lormerel.sloi.tracking

import android.util.AtomicFile

/** Replaces the file's content in one step; on failure the previous content stays. */
internal fun AtomicFile.writeAll(bytes: ByteArray) {
    val output = startWrite()
    try {
        output.write(bytes)
        finishWrite(output)
    } catch (error: Throwable) {
        failWrite(output)
        throw error
    }
}
