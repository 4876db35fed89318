/*
 * Each test's screen lives in a State keyed by the running application. show and add pass the
 * current picture through mirrorInto to the ShadowFrameImageReader registered for a display's
 * surface. queue copies the picture into a padded TestScreenFrame and posts ImageReader's native
 * event, so the real reader learns that a frame is ready; nativeImageSetup then hands frames out
 * in order, and ShadowFrameSurfaceImage exposes each one as a single plane. TestProjectionGrant
 * keeps the callback the app registers, which the stop, resize and visibility helpers call. The
 * overlay helpers read the window manager's views and collect text by drawing into a recording
 * canvas.
 */
package kz.lormerel.sloi.capture

import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import kz.lormerel.sloi.overlay.TranslationOverlayView
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap

/**
 * Stands in, under Robolectric, for the device's side of screen capture: the system's projection
 * grant that the capture picker returns, and the screen that a projection's VirtualDisplay mirrors
 * into the surface it was given (an ImageReader's). Robolectric has no projection service, and its
 * ImageReader yields no frames; the real MediaProjection, VirtualDisplay and ImageReader code runs
 * on top of these shadows. Test classes install them with
 * `@Config(shadows = [ShadowMirroredVirtualDisplay::class, ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class])`.
 */
object TestScreen {
    /**
     * picture is kept for displays created later; displays holds every VirtualDisplay created in
     * the test, released ones included.
     */
    private class State {
        var picture: Bitmap? = null
        var grant: TestProjectionGrant? = null
        val displays = mutableListOf<VirtualDisplay>()
    }

    // Robolectric makes a new application for every test, so each test starts with a blank screen.
    private val states = WeakHashMap<Application, State>()
    /**
     * getOrPut creates the State on first use in a test; WeakHashMap lets a finished test's
     * application, with its bitmaps, be collected.
     */
    private val state get() = states.getOrPut(RuntimeEnvironment.getApplication()) { State() }

    /** The picker's result data, as Android hands it to the app with RESULT_OK. */
    fun grant(): Intent {
        // Recorded so stopProjection, resizeContent and setContentVisible can reach the callback
        // the app registers on this grant.
        val grant = TestProjectionGrant().also { state.grant = it }
        return Intent().putExtras(
            Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant) },
        )
    }

    /**
     * The screen now shows [bitmap]: every live virtual display gets it as a new frame, scaled to
     * its size and stamped with System.nanoTime(). A display created later starts with it.
     */
    fun show(bitmap: Bitmap) {
        state.picture = bitmap
        // Released displays are skipped; VirtualDisplay clears its token when it is released.
        state.displays.filter { it.token != null }.forEach(::mirrorInto)
    }

    /** The user ends the capture (system dialog or status bar). */
    fun stopProjection() = state.grant?.callback?.onStop()

    /**
     * Like stopProjection, this does nothing if no grant exists or the app never registered a
     * callback on it.
     */
    fun resizeContent(width: Int, height: Int) = state.grant?.callback?.onCapturedContentResize(width, height)

    fun setContentVisible(visible: Boolean) = state.grant?.callback?.onCapturedContentVisibilityChanged(visible)

    /** The windows the app has put over the screen (the bubble, the translation). */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java),
    ).views

    /** The texts the translation window draws. */
    fun overlayTexts(): List<String> {
        // No translation window, or more than one, gives an empty list.
        val overlay = overlays().filterIsInstance<TranslationOverlayView>().singleOrNull() ?: return emptyList()
        if (overlay.visibility != View.VISIBLE) return emptyList()
        val texts = mutableListOf<String>()
        // coerceAtLeast(1) keeps createBitmap from rejecting the zero size of a view that was
        // never laid out.
        val bitmap = Bitmap.createBitmap(overlay.width.coerceAtLeast(1), overlay.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The canvas records instead of drawing: each text overload a view may call appends the
        // drawn characters, so texts come back in draw order.
        overlay.draw(object : Canvas(bitmap) {
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
                texts += text.subSequence(start, end).toString()
            }

            override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
                texts += String(text, index, count)
            }

            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) {
                texts += String(text, index, count)
            }

            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                texts += text.subSequence(start, end).toString()
            }

            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
            }

            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                texts += text.substring(start, end)
            }
        })
        return texts
    }

    /**
     * Called from the VirtualDisplay shadow's constructor, so a new display gets the current
     * picture at once.
     */
    internal fun add(display: VirtualDisplay) {
        state.displays += display
        mirrorInto(display)
    }

    private fun mirrorInto(display: VirtualDisplay) {
        // With no picture yet nothing is queued, and the display waits for the first show.
        val bitmap = state.picture ?: return
        // A display without a surface, or whose surface belongs to no shadowed reader, gets
        // nothing.
        display.surface?.let { ShadowFrameImageReader.forSurface(it) }?.queue(bitmap)
    }
}

/** The system's side of one projection grant; it reports to the app's projection callback. */
@Suppress("DEPRECATION")
class TestProjectionGrant : IMediaProjection.Stub() {
    /**
     * Set when the app's MediaProjection calls start; private set keeps tests from replacing it.
     */
    var callback: IMediaProjectionCallback? = null
        private set

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    /**
     * Reports to the same callback as the stopProjection helper.
     */
    override fun stop() {
        callback?.onStop()
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    /**
     * Returns the flags unchanged, so the display is created with the ones the app asked for.
     */
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}

/** Keeps the live virtual displays, which mirror the test screen into their surfaces. */
@Implements(VirtualDisplay::class)
class ShadowMirroredVirtualDisplay {
    @RealObject
    private lateinit var virtualDisplay: VirtualDisplay

    /**
     * Runs the real constructor with the same arguments through invokeConstructor, then registers
     * the display so it mirrors the current picture at once.
     */
    @Implementation
    protected fun __constructor__(
        global: DisplayManagerGlobal,
        display: Display,
        token: IVirtualDisplayCallback?,
        surface: Surface?,
    ) {
        Shadow.invokeConstructor(
            VirtualDisplay::class.java,
            virtualDisplay,
            ClassParameter.from(DisplayManagerGlobal::class.java, global),
            ClassParameter.from(Display::class.java, display),
            ClassParameter.from(IVirtualDisplayCallback::class.java, token),
            ClassParameter.from(Surface::class.java, surface),
        )
        TestScreen.add(virtualDisplay)
    }
}

/**
 * One queued buffer: RGBA rows padded to 64 bytes, as many devices' buffers are, in the native
 * byte order that ImageReader gives its planes.
 */
class TestScreenFrame(val width: Int, val height: Int, val timestampNanos: Long, bitmap: Bitmap) {
    /**
     * Bytes per row rounded up to a multiple of 64: width 200 gives 800 bytes, stored as 832;
     * width 320 gives exactly 1280.
     */
    val rowStride = (width * 4 + 63) / 64 * 64
    val pixels: ByteBuffer = ByteBuffer.allocate(rowStride * height)

    init {
        // The bitmap's pixels without padding, width × 4 bytes per row.
        val tight = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder())
        bitmap.copyPixelsToBuffer(tight)
        for (row in 0 until height) {
            // Each row starts at row × rowStride; the padding bytes after it stay zero.
            System.arraycopy(tight.array(), row * width * 4, pixels.array(), row * rowStride, width * 4)
        }
    }
}

/** The buffer queue behind an ImageReader's surface, fed by the test screen. */
@Implements(ImageReader::class)
class ShadowFrameImageReader {
    @RealObject
    private lateinit var reader: ImageReader
    /**
     * Frames waiting to be acquired, oldest first.
     */
    private val queued = ArrayDeque<TestScreenFrame>()
    /**
     * Images handed out and not yet released, kept below maxImages.
     */
    private var acquired = 0
    /**
     * One surface per reader, the key forSurface finds it by.
     */
    private val surface = Surface()

    fun queue(bitmap: Bitmap) {
        // Scales to the reader's size unless the bitmap already matches, so a 320×470 picture
        // becomes 200×300 for a 200×300 reader.
        val scaled = if (bitmap.width == reader.width && bitmap.height == reader.height) bitmap
        else Bitmap.createScaledBitmap(bitmap, reader.width, reader.height, true)
        // Stamped now, so only pictures shown after a request's minimum time pass it.
        queued += TestScreenFrame(reader.width, reader.height, System.nanoTime(), scaled)
        // Calls ImageReader's static postEventFromNative with a weak reference to the reader, as
        // the native side does, which is how the reader learns a frame is ready.
        ReflectionHelpers.callStaticMethod<Any>(
            ImageReader::class.java,
            "postEventFromNative",
            ClassParameter.from(Any::class.java, WeakReference(reader)),
        )
    }

    @Implementation
    protected fun nativeInit(
        weakSelf: Any?,
        width: Int,
        height: Int,
        maxImages: Int,
        usage: Long,
        hardwareBufferFormat: Int,
        dataSpace: Int,
    ) {
        // Registers this reader under its surface so mirrorInto can find it; the arguments are not
        // used.
        readers[surface] = this
    }

    @Implementation
    protected fun nativeGetSurface(): Surface = surface

    @Implementation
    protected fun nativeImageSetup(image: Image): Int {
        // Once maxImages images are held, acquisition reports the max-images status.
        if (acquired >= reader.maxImages) return ACQUIRE_MAX_IMAGES
        // An empty queue reports no buffer instead of waiting.
        val frame = queued.removeFirstOrNull() ?: return ACQUIRE_NO_BUFS
        acquired++
        Shadow.extract<ShadowFrameSurfaceImage>(image).frame = frame
        // The image's shadow now holds the frame its plane, width and height come from, and the
        // image's timestamp field is set to the frame's stamp.
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestampNanos)
        return ACQUIRE_SUCCESS
    }

    @Implementation
    protected fun nativeReleaseImage(image: Image) {
        // Frees a slot for the next nativeImageSetup.
        acquired--
    }

    @Implementation
    protected fun nativeClose() {
        // Drops frames not yet acquired and unregisters the surface, so later show calls skip this
        // reader.
        queued.clear()
        readers.remove(surface)
    }

    @Implementation
    protected fun nativeDiscardFreeBuffers() {}

    companion object {
        private const val ACQUIRE_SUCCESS = 0
        private const val ACQUIRE_NO_BUFS = 1
        private const val ACQUIRE_MAX_IMAGES = 2
        /**
         * Shared by every reader in the process, keyed by surface.
         */
        private val readers = mutableMapOf<Surface, ShadowFrameImageReader>()

        fun forSurface(surface: Surface) = readers[surface]
    }
}

/** An acquired image: its one RGBA plane is the queued frame. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowFrameSurfaceImage {
    @RealObject
    private lateinit var image: Image
    var frame: TestScreenFrame? = null

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        // nativeImageSetup must have given this image a frame before its planes are created.
        val frame = checkNotNull(frame)
        // SurfacePlane is a nested class of the image's class, built by reflection through its
        // (image, rowStride, pixelStride, buffer) constructor.
        val planeClass = image.javaClass.declaredClasses.single { it.simpleName == "SurfacePlane" }
        val constructor = planeClass.getDeclaredConstructor(
            image.javaClass,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            ByteBuffer::class.java,
        ).apply { isAccessible = true }
        val planes = java.lang.reflect.Array.newInstance(planeClass, 1)
        // Pixel stride 4 for RGBA; duplicate gives the plane its own position and limit over the
        // same bytes, so reading it does not move the frame's buffer.
        java.lang.reflect.Array.set(planes, 0, constructor.newInstance(image, frame.rowStride, 4, frame.pixels.duplicate()))
        return planes
    }

    @Implementation
    protected fun nativeGetWidth() = checkNotNull(frame).width

    @Implementation
    protected fun nativeGetHeight() = checkNotNull(frame).height

    /**
     * Reports the reader's own format back unchanged.
     */
    @Implementation
    protected fun nativeGetFormat(readerFormat: Int) = readerFormat
}
