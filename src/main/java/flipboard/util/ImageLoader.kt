/*
 * The app's image-loading facade over Picasso. A request is built fluently
 * (`ImageLoader.with(context).load(url).placeholder(R.drawable.x).circleCrop().into(view)`) and
 * loads into an ImageView or an FLMediaView, or delivers a Bitmap, the raw bytes or a completion
 * Observable. Images given as models (Image, ValidImage) wait for the target view's size so the
 * best-fitting URL is chosen. Animated GIFs are downloaded through the image download cache and
 * played as a MovieDrawable.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.View
import android.widget.ImageView
import app.ads2.CircleTransform
import app.ads2.FocusCrop
import com.flipboard.data.models.ValidImage
import com.jakewharton.rxbinding4.view.detaches
import com.jakewharton.rxbinding4.view.layoutChangeEvents
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.AsyncSubject
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances hold only a context and hand out requests; the running loads, caches and the Picasso
 * instance are shared across all instances through the companion object.
 */
class ImageLoader private constructor(private val context: Context) {

    fun newRequest(): Request = Request(context)

    /** Receives the download progress (0..1) of an animated image. */
    fun interface DownloadProgressListener {
        fun onProgress(progress: Float)
    }

    /**
     * A request being built. Every option returns the request itself; one of the `into..`,
     * `fetch..`, `prefetch`/`preload`, `loadBytes` or `map` calls then runs it.
     */
    open class ImageRequest internal constructor(internal val context: Context) {
        /**
         * Only one of url, uri, image and validImage is set at a time, because every load(..)
         * clears the other three first.
         */
        internal var url: String? = null
        internal var uri: Uri? = null
        internal var image: Image? = null
        internal var validImage: ValidImage? = null
        /**
         * Zero means no placeholder resource; placeholderRes and placeholderDrawable are never
         * both set.
         */
        internal var placeholderRes = 0
        internal var placeholderDrawable: Drawable? = null
        internal var circle = false
        internal var roundCorners = false
        internal var borderWidth = 0
        internal var borderColor = 0
        internal var centerCrop = false
        internal var fitCenter = false
        internal var fit = false
        /**
         * Zero means no explicit size; resize only stores positive pairs.
         */
        internal var targetWidth = 0
        internal var targetHeight = 0
        internal var noFade = false
        internal var highPriority = false
        /**
         * When set, isAnimated is always false, so a GIF is loaded through Picasso as a still
         * bitmap.
         */
        internal var bitmapOnly = false

        // ---- sources ---------------------------------------------------------------------

        private fun clearSource() {
            // Needed because sourceUrl takes the first non-null source in the order url, uri,
            // image, validImage, so a source left over from an earlier load would win over a newer
            // one.
            url = null; uri = null; image = null; validImage = null
        }

        /**
         * A blank url is stored as null, so the load shows only the placeholder and the session
         * fails with "no image url".
         */
        fun load(url: String?): Request = apply { clearSource(); this.url = url?.takeIf { it.isNotBlank() } } as Request
        fun load(uri: Uri?): Request = apply { clearSource(); this.uri = uri } as Request
        fun load(image: Image?): Request = apply { clearSource(); this.image = image } as Request
        fun load(image: ValidImage?): Request = apply { clearSource(); this.validImage = image } as Request
        fun loadUrl(url: String?) = load(url)
        fun url(url: String?) = load(url)
        fun loadImage(image: Image?) = load(image)
        fun loadImage(image: ValidImage?) = load(image)
        fun image(image: Image?) = load(image)
        fun loadValidImage(image: ValidImage?) = load(image)
        fun loadValidImage(url: String?) = load(url)

        // ---- options ---------------------------------------------------------------------

        fun placeholder(resId: Int): Request = apply { placeholderRes = resId; placeholderDrawable = null } as Request
        /**
         * Clears the resource placeholder so that only one placeholder reaches Picasso; the same
         * value also becomes the error image.
         */
        fun placeholder(drawable: Drawable?): Request = apply { placeholderDrawable = drawable; placeholderRes = 0 } as Request
        fun withPlaceholderRes(resId: Int) = placeholder(resId)

        /**
         * The circle is applied as a transformation after any scaling or focus crop, so it cuts
         * the already-cropped bitmap.
         */
        fun circleCrop(): Request = apply { circle = true } as Request
        fun asCircle() = circleCrop()
        fun circle() = circleCrop()
        fun asAvatar() = circleCrop()
        fun clipRound(): Request = apply { roundCorners = true } as Request

        /** A circle crop with a ring of [width] pixels in [color] around it. */
        fun withBorder(width: Int, color: Int): Request = apply { circle = true; borderWidth = width; borderColor = color } as Request

        /**
         * centerCrop and fitCenter exclude each other: setting one clears the other.
         */
        fun centerCrop(): Request = apply { centerCrop = true; fitCenter = false } as Request
        fun crop() = centerCrop()
        fun fitCenter(): Request = apply { fitCenter = true; centerCrop = false } as Request
        /**
         * Only takes effect when loading into a view, because fitting needs the target's bounds.
         */
        fun fit(): Request = apply { fit = true } as Request

        /** Scales the image down to [width] x [height] (ignored unless both are positive). */
        fun resize(width: Int, height: Int): Request = apply {
            // A zero or negative side leaves any earlier size in place; for example, resize(0,
            // 200) changes nothing.
            if (width > 0 && height > 0) {
                targetWidth = width; targetHeight = height
            }
        } as Request

        fun noFade(): Request = apply { noFade = true } as Request
        /**
         * Raises the Picasso priority of the request so that it is queued ahead of normal loads.
         */
        fun forAd(): Request = apply { highPriority = true } as Request
        /**
         * Changes nothing about the request.
         */
        fun withCache(): Request = this as Request
        fun asBitmap(): Request = apply { bitmapOnly = true } as Request

        /** Drops every display option (placeholder, shape, scaling); the source stays. */
        fun clearOptions(): Request = apply {
            // The source and bitmapOnly are kept.
            placeholderRes = 0; placeholderDrawable = null
            circle = false; roundCorners = false; borderWidth = 0; borderColor = 0
            centerCrop = false; fitCenter = false; fit = false
            targetWidth = 0; targetHeight = 0
            noFade = false; highPriority = false
        } as Request

        /** Drops the scaling and cropping options, so the whole image is shown. */
        fun reset(): Request = apply {
            // The placeholder, the shape and the fade options stay.
            centerCrop = false; fitCenter = false; fit = false; targetWidth = 0; targetHeight = 0
        } as Request

        // ---- running -----------------------------------------------------------------------

        fun into(view: ImageView): ImageLoadSession = ImageLoadSession(this, view, null).start()
        /**
         * Loads into the media view's inner ImageView; the media view itself is kept so that
         * animated downloads can report progress to it.
         */
        fun into(view: FLMediaView): ImageLoadSession = ImageLoadSession(this, view.getOrCreateImageView(), view).start()
        fun intoMediaView(view: FLMediaView) = into(view)
        fun intoImageView(view: ImageView) = into(view)
        fun intoView(view: ImageView) = into(view)
        fun intoView(view: FLMediaView) = into(view)

        /** Loads into [view]; the Observable emits the view once the image shows, or fails. */
        fun observeInto(view: ImageView): Observable<View> = ImageLoadSession(this, view, null).observe()

        /** The image as a Bitmap of [width] x [height] (cropped to fill). */
        fun fetch(width: Int, height: Int): Observable<Bitmap> = resize(width, height).centerCrop().fetch()

        /** The image as a Bitmap, loaded on the main thread through a Picasso target. */
        fun fetch(): Observable<Bitmap> = Observable.create { emitter: ObservableEmitter<Bitmap> ->
            val creator = creator(null)
            // Without a target, creator returns null only when there is no source, so this is the
            // "nothing to load" case.
            if (creator == null) {
                emitter.onError(IOException("no image to load"))
                return@create
            }
            // The target is kept in the strong set targets, because Picasso holds targets weakly
            // and could otherwise let it be collected mid-load.
            val target = BitmapLoadTarget(emitter)
            targets.add(target)
            val cancel = CancelLoadAction(target)
            val load = LoadIntoTargetAction(creator, target)
            // The load and its cancellation are both posted to the main thread, since Picasso's
            // into(Target) must be called there.
            emitter.setCancellable { mainHandler.post { cancel() } }
            mainHandler.post { load() }
        }

        fun fetchBitmap(observer: Observer<in Bitmap>) = fetch().subscribe(observer)

        /**
         * Same as fetch, but the bitmap is delivered on the main thread.
         */
        fun observeOnMainThread(): Observable<Bitmap> = fetch().observeOn(AndroidSchedulers.mainThread())

        /** Downloads the image file itself and maps its body with [mapper] (on an IO thread). */
        fun <R : Any> map(mapper: Function<in ResponseBody, out R>): Observable<R> {
            // No view size is given, so an Image resolves to its main or largest URL and a
            // ValidImage to the best URL for the screen size.
            val source = sourceUrl(0, 0) ?: return Observable.error(IOException("no image url"))
            return ResponseCache.fetchResponseObservable(source, downloadClient).map(mapper)
        }

        /** Warms the caches with the image without showing it. */
        fun prefetch() {
            // Without a view, fit and the focus crop are skipped; only an explicit resize shapes
            // the cached copy.
            creator(null)?.fetch()
        }

        fun preload() = prefetch()

        /** The image's bytes and content type, from the download cache or the network; null on failure. Blocks. */
        fun loadBytes(): Pair<ByteArray, MediaType?>? {
            // Blocks the calling thread on a synchronous OkHttp call; use closes the response on
            // every path.
            val source = sourceUrl(0, 0) ?: return null
            return try {
                downloadClient.newCall(okhttp3.Request.Builder().url(source).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx response or a missing body yields null, as does any exception
                    // (which is logged).
                    if (!response.isSuccessful || body == null) null else Pair(body.bytes(), body.contentType())
                }
            } catch (e: Exception) {
                log.debug("loadBytes failed for %s: %s", source, e)
                null
            }
        }

        /** Cancels any load running into this request's last target. */
        fun cancel() {
            // lastSession is set only by into(..), so loads started through fetch, observeInto or
            // prefetch are not cancelled here.
            lastSession?.cancel()
        }

        internal var lastSession: ImageLoadSession? = null

        // ---- internals ---------------------------------------------------------------------

        internal val needsViewSize: Boolean get() = image != null || validImage != null

        /**
         * Resolves the URL to load. For an Image with a 300x200 view it asks getBestFitUrl(300,
         * 200); with no size it uses getImage(), falling back to the largest URL. For a
         * ValidImage, a missing side is replaced by the screen's pixel size.
         */
        internal fun sourceUrl(width: Int, height: Int): String? {
            url?.let { return it }
            uri?.let { return it.toString() }
            image?.let { img ->
                return if (width > 0 && height > 0) img.getBestFitUrl(width, height) else img.getImage() ?: img.getLargestAvailableUrl()
            }
            validImage?.let { img ->
                val metrics = context.resources.displayMetrics
                val w = if (width > 0) width else metrics.widthPixels
                val h = if (height > 0) height else metrics.heightPixels
                return img.getBestUrl(w, h, metrics.xdpi, metrics.ydpi)
            }
            return null
        }

        /**
         * Only the URL path is checked, so the query string does not matter: a path of
         * "/a/cat.GIF" followed by "?w=2" counts as animated.
         */
        internal fun isAnimated(source: String): Boolean =
            !bitmapOnly && Uri.parse(source).path?.endsWith(".gif", ignoreCase = true) == true

        /** A Picasso request for the source (sized to [target] when given); null when there is no source. */
        internal fun creator(target: ImageView?): RequestCreator? {
            // Uses the target's current size, which is 0x0 before layout; observe waits for a size
            // whenever the source depends on it.
            val source = sourceUrl(target?.width ?: 0, target?.height ?: 0)
            // With a target but no source, a request is still built so that the placeholder gets
            // shown.
            if (source == null && target == null) return null
            val creator = picasso.load(source)
            // The placeholder doubles as the error image, so a failed load looks the same as one
            // that has not finished yet.
            if (placeholderRes != 0) creator.placeholder(placeholderRes).error(placeholderRes)
            placeholderDrawable?.let { creator.placeholder(it).error(it) }
            val transformations = ArrayList<Transformation>()
            val focus = image?.getFocus()
            // Only the first matching branch applies. An explicit size wins (for example,
            // resize(200, 100) with fitCenter scales inside 200x100), then a focus crop, then
            // fitting to the view.
            when {
                targetWidth > 0 && targetHeight > 0 -> {
                    creator.resize(targetWidth, targetHeight)
                    if (fitCenter) creator.centerInside() else creator.centerCrop()
                }
                // A focus crop replaces Picasso's own cropping: the full image is loaded, and
                // FocusCrop cuts it to the view's size around the Image's focus.
                target != null && centerCrop && focus != null && target.width > 0 && target.height > 0 ->
                    transformations.add(FocusCrop(target.width, target.height, focus))
                target != null && (fit || centerCrop || fitCenter) -> {
                    creator.fit()
                    if (centerCrop) creator.centerCrop() else if (fitCenter) creator.centerInside()
                }
            }
            // Transformations run in list order, so the circle and then the rounded corners are
            // applied to the already-cropped bitmap.
            if (circle) transformations.add(CircleTransform(borderWidth, borderColor))
            if (roundCorners) transformations.add(RoundCornersTransform)
            if (transformations.isNotEmpty()) creator.transform(transformations)
            if (noFade) creator.noFade()
            if (highPriority) creator.priority(Picasso.Priority.HIGH)
            return creator
        }
    }

    /**
     * The `as Request` casts in the options hold because every factory shown here creates a
     * Request.
     */
    class Request internal constructor(context: Context) : ImageRequest(context)

    /**
     * One load into one ImageView (optionally inside an FLMediaView): waits for the view's size when
     * the source needs it, then loads through Picasso or, for animations, as a movie.
     */
    class ImageLoadSession internal constructor(
        private val request: ImageRequest,
        private val imageView: ImageView,
        private val mediaView: FLMediaView?
    ) {
        /**
         * An AsyncSubject passes on only the last value and the completion, and only once the load
         * ends; bindTo subscribers that arrive later still get that result.
         */
        private val result = AsyncSubject.create<View>()
        private val subscriberHolder = AtomicReference<Emitter<*>?>()
        /**
         * The subscription made by start; cancel disposes it, which stops a size wait or a load
         * that is still pending.
         */
        private var disposable: Disposable? = null

        fun mediaView(): FLMediaView? = mediaView

        internal fun start(): ImageLoadSession {
            // Cancels any earlier session on the same view, so a reused view never shows an image
            // from an older request.
            sessions.remove(imageView)?.cancel()
            sessions[imageView] = this
            request.lastSession = this
            // Errors are logged and forwarded to result rather than thrown, so a failed load only
            // reaches bindTo subscribers.
            observe().subscribe(object : Observer<View> {
                override fun onSubscribe(d: Disposable) { disposable = d }
                override fun onNext(t: View) = result.onNext(t)
                override fun onError(e: Throwable) {
                    log.debug("image load failed: %s", e)
                    result.onError(e)
                }
                override fun onComplete() = result.onComplete()
            })
            return this
        }

        internal fun observe(): Observable<View> {
            // URL and Uri sources do not depend on the view's size, so they load at once.
            val sized: Observable<ImageView> = if (!request.needsViewSize) {
                Observable.just(imageView)
            } else {
                // Checks the current size first; if that check filters it out, the code waits for
                // the first layout change that passes ViewSizeFilter. take(1) ensures that only
                // one load starts.
                Observable.just(Unit).map(ImageViewMapper(imageView)).filter(ImageViewSizeFilter)
                    .concatWith(imageView.layoutChangeEvents().filter(ViewSizeFilter(imageView)).map { imageView })
                    .take(1)
            }
            // The view, once sized, is handed to EmitterSubscribeMapper together with this
            // session.
            return sized.flatMap(EmitterSubscribeMapper(subscriberHolder, imageView, this))
        }

        /** Runs the load into [view], reporting to [emitter]. */
        internal fun loadInto(view: ImageView, emitter: ObservableEmitter<View>) {
            // An Image that already carries a drawable is shown directly, with no download, and
            // the session completes at once.
            request.image?.drawable?.let {
                view.setImageDrawable(it)
                emitter.onNext(view)
                emitter.onComplete()
                return
            }
            val source = request.sourceUrl(view.width, view.height)
            if (source != null && request.isAnimated(source)) {
                loadMovie(source, view, emitter)
                return
            }
            val creator = request.creator(view) ?: return
            // ImageLoadCallback reports Picasso's success or failure for this view to the emitter.
            creator.into(view, ImageLoadCallback(emitter, view))
            // With no source, Picasso can only show the placeholder, so the session is failed
            // explicitly; tryOnError does nothing if the emitter was already disposed.
            if (source == null) emitter.tryOnError(IOException("no image url"))
        }

        private fun loadMovie(source: String, view: ImageView, emitter: ObservableEmitter<View>) {
            // Reuses a decoded Movie that something still references; the lock is needed because
            // movieCache is a plain HashMap.
            val cached = synchronized(movieCache) { movieCache[source]?.get() }
            val drawables: Observable<Drawable> = if (cached != null) {
                Observable.just<Drawable>(flipboard.gui.MovieDrawable(cached))
            } else {
                // Progress is posted to the main thread for the media view; a plain ImageView gets
                // no progress listener.
                val progress = mediaView?.let { media ->
                    DownloadProgressListener { p -> mainHandler.post { media.setDownloadProgress(p) } }
                }
                ResponseCache.fetchResponseObservable(source, downloadClient).map<Drawable>(MovieDecoder(progress, source))
            }
            // The drawable is handled on the main thread before the view is emitted, since the
            // view must only be touched there.
            val disposable = drawables
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(DrawableConsumer(view, this, source))
                .map(DrawableToViewMapper(view))
                .subscribe({ emitter.onNext(it) }, { emitter.tryOnError(it) }, { emitter.onComplete() })
            // Ties the download to the emitter, so cancelling the session also stops the movie
            // download.
            emitter.setDisposable(disposable)
        }

        /** Emits the target view when the image has loaded (or fails), until [view] leaves the window. */
        fun bindTo(view: View): Observable<View> = result.takeUntil(view.detaches())

        fun cancel() {
            disposable?.dispose()
            picasso.cancelRequest(imageView)
            // The two-argument remove drops the entry only while this session is still the
            // registered one, so cancelling an older session keeps a newer one in place.
            sessions.remove(imageView, this)
        }
    }

    /** Clips bitmaps to rounded corners (a radius of a tenth of the shorter side). */
    private object RoundCornersTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(output)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            paint.shader = android.graphics.BitmapShader(source, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
            // The radius is a tenth of the shorter side; for example, a 400x300 bitmap gets a
            // radius of 30.
            val radius = minOf(source.width, source.height) / 10f
            canvas.drawRoundRect(android.graphics.RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
            // The output is always a new bitmap, so the source is recycled, as Picasso requires of
            // a transformation that returns a different bitmap.
            if (output != source) source.recycle()
            return output
        }

        /**
         * Picasso includes this key in its cache key, so rounded bitmaps and plain ones are cached
         * separately.
         */
        override fun key() = "round-corners"
    }

    companion object {
        @JvmField
        val log: FlipLog = FlipLog.getLog("image")

        /** Targets of running bitmap loads (Picasso only keeps weak references to them). */
        @JvmField
        val targets: MutableSet<BitmapLoadTarget> = Collections.synchronizedSet(HashSet())

        /** Decoded animations by URL, while something still uses them. */
        @JvmField
        val movieCache: MutableMap<String, WeakReference<Movie>> = HashMap()

        @JvmStatic
        val imageDownloadCache: Cache by lazy(ImageDownloadCacheSupplier)

        /**
         * A WeakHashMap, so entries vanish once their views are garbage-collected; it is not
         * synchronized.
         */
        private val sessions: MutableMap<ImageView, ImageLoadSession> = WeakHashMap()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * The same LruCache is handed to Picasso, so clearMemoryCache empties the bitmaps Picasso
         * keeps in memory.
         */
        private val memoryCache by lazy { LruCache(FlipboardManager.instance.appContext) }
        internal val downloadClient: OkHttpClient by lazy(HttpClientSupplier)

        /**
         * Tries to install this instance as Picasso's global singleton. If one is already
         * installed, setSingletonInstance throws, and that existing instance, with its own
         * downloader and cache, is used instead.
         */
        internal val picasso: Picasso by lazy {
            val context = FlipboardManager.instance.appContext
            val built = Picasso.Builder(context)
                .downloader(OkHttp3Downloader(downloadClient))
                .memoryCache(memoryCache)
                .build()
            try {
                Picasso.setSingletonInstance(built)
                built
            } catch (e: IllegalStateException) {
                Picasso.get()
            }
        }

        /**
         * with, newBuilder, from and forContext all return a fresh Request for the context.
         */
        @JvmStatic
        fun with(context: Context): Request = Request(context)

        @JvmStatic
        fun newBuilder(context: Context): Request = Request(context)

        @JvmStatic
        fun from(context: Context): Request = Request(context)

        @JvmStatic
        fun forContext(context: Context): Request = Request(context)

        /**
         * Returns a loader whose newRequest gives the same result as with.
         */
        @JvmStatic
        fun get(context: Context): ImageLoader = ImageLoader(context)

        /** Frees the decoded images held in memory (for instance when memory runs low). */
        @JvmStatic
        fun clearMemoryCache() {
            memoryCache.clear()
            // Animations decoded from the movie cache are dropped as well; the download cache on
            // disk stays.
            synchronized(movieCache) { movieCache.clear() }
        }
    }
}
