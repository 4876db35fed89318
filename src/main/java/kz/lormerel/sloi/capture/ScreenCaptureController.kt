/*
 * Captures the screen through a MediaProjection: start turns the permission result into a
 * projection, opens an ImageReader at full display size and points an auto-mirroring
 * VirtualDisplay at the reader's surface. Each new image replaces latestImage, which two consumers
 * read: one pending frame request at a time, checked by FrameDeliveryGuard tickets and minimum
 * timestamps, and throttled observation samples reduced to fingerprints. A content resize swaps in
 * a new reader and starts a new epoch. close and a projection stop both tear everything down once,
 * guarded by closed.
 */
package kz.lormerel.sloi.capture

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Mirrors the display into an ImageReader through the projection's VirtualDisplay. Callbacks and
 * frames arrive on the main thread; a delivered bitmap belongs to the caller, and its timestamp is
 * the image's own (System.nanoTime base).
 */
class ScreenCaptureController(
    private val context: Context,
    private val resultCode: Int,
    private val resultData: Intent,
    private val onStopped: () -> Unit,
    private val onProjectionError: (Exception) -> Unit,
    private val onProjectionSizeChanged: (Int, Int) -> Unit,
    private val onExternalContentVisibilityChanged: (Boolean) -> Unit,
    private val onTimedFrame: (CaptureFrameObservation) -> Unit,
) {
    /**
     * The ticket ties a request to the guard, so a cancel or a newer request makes it stale and
     * its callbacks are skipped.
     */
    private class FrameRequest(
        val ticket: FrameDeliveryGuard.Ticket,
        val onFrame: (CapturedProjectionFrame) -> Unit,
        val onError: (Exception) -> Unit,
    )

    private val main = Handler(Looper.getMainLooper())
    private val deliveryGuard = FrameDeliveryGuard()
    private val sampleThrottle = FrameSampleThrottle()
    /**
     * Visibility changes are posted to the main thread and dropped once closed is set.
     */
    private val visibilityDispatch = ProjectionVisibilityDispatch(
        post = { action -> main.post(action) },
        isClosed = { closed },
        onVisibilityChanged = onExternalContentVisibilityChanged,
    )
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var reader: ImageReader? = null
    // The newest frame stays acquired, so a later request or sample can still read it.
    private var latestImage: Image? = null
    private var pendingRequest: FrameRequest? = null
    private var observing = false
    /**
     * Set once by close or handleStop. Every later resize, request or stop checks it.
     */
    private var closed = false
    // Each surface change (resize) starts a new epoch.
    private var epoch = 0L

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() = handleStop()

        override fun onCapturedContentResize(width: Int, height: Int) = resize(width, height)

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) =
            visibilityDispatch.dispatch(isVisible)
    }
    private val sampleFrame = Runnable { sampleLatestFrame() }
    private val cachedFallback = Runnable { deliverPendingFrame(ignoreMinimum = true) }

    fun start() {
        val projection = context.getSystemService(MediaProjectionManager::class.java)
            ?.getMediaProjection(resultCode, resultData)
            ?: throw IllegalStateException("Android не выдал доступ к экрану")
        this.projection = projection
        // Android 14 refuses a virtual display before a callback is registered.
        projection.registerCallback(projectionCallback, main)
        // The reader and the virtual display both start at the full display size, and density
        // comes from the current resources.
        val size = displaySize()
        val reader = openReader(size.x, size.y)
        virtualDisplay = projection.createVirtualDisplay(
            "SLOI capture",
            size.x,
            size.y,
            context.resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            main,
        ) ?: throw IllegalStateException("Android не создал виртуальный экран")
    }

    /**
     * Ends the projection without calling onStopped; a pending request is dropped.
     */
    fun close() {
        // closed is set before stopping the projection, so a stop that comes back through the
        // callback returns early in handleStop and onStopped is not called.
        if (closed) return
        closed = true
        release()
        projection?.stop()
    }

    fun setFrameObservationEnabled(enabled: Boolean) {
        // Turning observation off also drops a queued sample and resets the throttle, so the next
        // enable starts fresh.
        observing = enabled
        if (!enabled) {
            main.removeCallbacks(sampleFrame)
            sampleThrottle.reset()
        }
    }

    fun cancelPendingFrame() {
        deliveryGuard.cancel()
        pendingRequest = null
        main.removeCallbacks(cachedFallback)
    }

    /**
     * Delivers the first frame stamped at or after minimumTimestampNanos; a newer request replaces
     * this one. With allowCachedFallback, the newest frame held is delivered when no such frame
     * arrives within CACHED_FRAME_WAIT_MS, as a still screen sends no new frames.
     */
    fun requestFrame(
        minimumTimestampNanos: Long,
        allowCachedFallback: Boolean = false,
        onFrame: (CapturedProjectionFrame) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val request = FrameRequest(deliveryGuard.request(minimumTimestampNanos), onFrame, onError)
        // Any fallback timer from an earlier request is cancelled, so it cannot fire for this one.
        main.removeCallbacks(cachedFallback)
        if (closed) {
            // Once closed, the error is posted rather than raised, and it is skipped if a cancel
            // or newer request has made the ticket stale by then.
            main.post {
                if (deliveryGuard.isCurrent(request.ticket)) onError(IllegalStateException(STOPPED_MESSAGE))
            }
            return
        }
        pendingRequest = request
        // The frame already held may be new enough.
        main.post { deliverPendingFrame(ignoreMinimum = false) }
        if (allowCachedFallback) main.postDelayed(cachedFallback, CACHED_FRAME_WAIT_MS)
    }

    private fun openReader(width: Int, height: Int): ImageReader =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES).also {
            it.setOnImageAvailableListener(::onImageAvailable, main)
            reader = it
        }

    private fun onImageAvailable(reader: ImageReader) {
        // A null image means nothing new. Otherwise the previous image is closed, so no more than
        // one image is ever held here.
        val image = reader.acquireLatestImage() ?: return
        latestImage?.close()
        latestImage = image
        deliverPendingFrame(ignoreMinimum = false)
        if (observing) {
            // A frame within the throttle interval is sampled when the interval ends, so the last
            // frame of a burst is still observed.
            main.removeCallbacks(sampleFrame)
            // Posting again replaces the earlier queued sample, so only the newest frame in a
            // burst is sampled, once the throttle's remaining delay has passed.
            main.postDelayed(sampleFrame, sampleThrottle.remainingDelayMs(SystemClock.elapsedRealtime()))
        }
    }

    private fun deliverPendingFrame(ignoreMinimum: Boolean) {
        // Both a request and an image are needed. Per the requestFrame contract, a request with a
        // minimum of 5_000_000 ns keeps waiting past a held 4_000_000 ns image and is served by
        // the next image stamped 6_000_000 ns.
        val request = pendingRequest ?: return
        val image = latestImage ?: return
        val timestamp = image.timestamp
        val deliverable = if (ignoreMinimum) {
            deliveryGuard.isCurrent(request.ticket)
        } else {
            deliveryGuard.accepts(request.ticket, timestamp)
        }
        if (!deliverable) return
        // The request and its fallback timer are cleared before converting, so a failed conversion
        // still ends the request, and it reports through onError instead of throwing.
        pendingRequest = null
        main.removeCallbacks(cachedFallback)
        val bitmap = try {
            image.toBitmap()
        } catch (error: Exception) {
            request.onError(error)
            return
        }
        // The epoch tells the caller which surface size produced the frame.
        request.onFrame(CapturedProjectionFrame(bitmap, timestamp, epoch))
    }

    private fun sampleLatestFrame() {
        val image = latestImage ?: return
        val now = SystemClock.elapsedRealtime()
        // observing and the throttle are checked again at run time, since either may have changed
        // while the sample was queued.
        if (!observing || !sampleThrottle.accept(now)) return
        val bitmap = image.toBitmap()
        val observation = CaptureFrameObservation(bitmap.frameFingerprint(), image.timestamp, now)
        // Only the fingerprint leaves this method, so the bitmap is recycled at once.
        bitmap.recycle()
        onTimedFrame(observation)
    }

    private fun resize(width: Int, height: Int) {
        if (closed) return
        try {
            val oldReader = reader
            // The held image belongs to the old reader, which closes it.
            latestImage = null
            // The new reader is ready before the display is resized and moved onto its surface,
            // and the old reader closes last, so the display never writes to a closed surface.
            val newReader = openReader(width, height)
            virtualDisplay?.resize(width, height, context.resources.displayMetrics.densityDpi)
            virtualDisplay?.surface = newReader.surface
            oldReader?.close()
        } catch (error: Exception) {
            onProjectionError(error)
            return
        }
        // The epoch is counted only after the new surface is in place.
        epoch++
        onProjectionSizeChanged(width, height)
    }

    private fun handleStop() {
        if (closed) return
        closed = true
        // The pending request is taken before release, because release cancels it.
        val request = pendingRequest?.takeIf { deliveryGuard.isCurrent(it.ticket) }
        release()
        // The error reaches the pending request first, and only then the owner's onStopped.
        request?.onError?.invoke(IllegalStateException(STOPPED_MESSAGE))
        onStopped()
    }

    private fun release() {
        cancelPendingFrame()
        observing = false
        main.removeCallbacks(sampleFrame)
        projection?.unregisterCallback(projectionCallback)
        // The display is released before the reader closes, so nothing writes into a closed
        // surface. Closing the reader also closes the image it held.
        virtualDisplay?.release()
        virtualDisplay = null
        latestImage = null
        reader?.close()
        reader = null
    }

    /**
     * Rows may be padded past the width (rowStride), so the copy is cropped to the image width.
     */
    private fun Image.toBitmap(): Bitmap {
        val plane = planes[0]
        val buffer = plane.buffer
        // Rewinding lets one image be converted more than once, as when it serves both a request
        // and a sample.
        buffer.rewind()
        // For example, width 1080 with rowStride 4352 bytes and pixelStride 4 gives 1088 pixels
        // per row. A 1088-wide bitmap is filled and then cropped to 1080.
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(buffer)
        if (rowPixels == width) return padded
        return Bitmap.createBitmap(padded, 0, 0, width, height).also { padded.recycle() }
    }

    @Suppress("DEPRECATION")
    private fun displaySize(): Point {
        val windowManager = context.getSystemService(WindowManager::class.java)!!
        // On Android R and later the maximum window bounds are used; before that, the real display
        // metrics, which include the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            return Point(bounds.width(), bounds.height())
        }
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    private companion object {
        // One image stays held as the newest frame; the others let acquireLatestImage skip ahead.
        const val MAX_IMAGES = 3
        /**
         * How long a request with allowCachedFallback waits for a new frame before taking the one
         * already held.
         */
        const val CACHED_FRAME_WAIT_MS = 300L
        const val STOPPED_MESSAGE = "захват экрана остановлен"
    }
}
