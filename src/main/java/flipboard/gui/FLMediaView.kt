/*
 * Shows one image in a frame that builds up to three children only when needed: an image view, a
 * busy indicator for download progress and a tap-to-load icon. The image setters create the image
 * view on first use, while setOnDemandImageUrl holds an ImageLoader request that runs only when
 * the load icon is clicked. When setMediaSize has given nonzero dimensions, onMeasure keeps the
 * media aspect ratio within the parent's constraints; otherwise plain FrameLayout measuring
 * applies. The active flag starts or stops an animatable drawable, and if the drawable is
 * animatable at attach time, flip-start events stop it too.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.util2.AndroidUtils
import flipboard.gui.CarouselPage
import flipboard.app.flipping.FlipProgressEvents
import flipboard.core.R
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rx.bindTo

class FLMediaView : FrameLayout, CarouselPage, View.OnClickListener {
    private var imageView: ImageView? = null
    private var loadView: FLChameleonImageView? = null
    private var busyView: FLBusyView? = null
    /**
     * Original media dimensions from setMediaSize; 0 in either one makes onMeasure fall back to
     * FrameLayout measuring.
     */
    private var mediaWidth: Int = 0
    private var mediaHeight: Int = 0
    /**
     * Request that a click on the load view runs; while null, clicks do nothing.
     */
    private var onDemandLoader: ImageLoader.Request? = null
    /**
     * Set on attach; stopAnimationOnFlip subscribes only when it is true.
     */
    private var attached = false
    private var active = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returns the view to an empty state for reuse by dropping the image, hiding both overlays and
     * forgetting the media size. The held request is dropped without cancel, so a later click on
     * the hidden load view has nothing to run.
     */
    fun reset() {
        imageView?.setImageDrawable(null)
        busyView?.visibility = View.INVISIBLE
        onDemandLoader = null
        loadView?.visibility = View.INVISIBLE
        mediaWidth = 0
        mediaHeight = 0
    }

    fun isActive() = active

    fun isLoadViewVisible(): Boolean = loadView?.visibility == View.VISIBLE

    fun setMediaSize(width: Int, height: Int) {
        mediaWidth = width
        mediaHeight = height
    }

    /**
     * Starts or stops the current drawable only when it is Animatable; a plain or missing drawable
     * just updates the flag. Returns the value passed in.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        val drawable = imageView?.drawable
        if (drawable is Animatable) {
            if (active) {
                drawable.start()
            } else {
                drawable.stop()
            }
        }
        return active
    }

    fun getDrawable(): Drawable? = imageView?.drawable

    /** How the image is scaled into this view (centre-cropped unless set). */
    var scaleType: ImageView.ScaleType
        get() = getOrCreateImageView().scaleType
        /**
         * The setter's default JVM name, setScaleType, would clash with the setScaleType function
         * below.
         */
        @JvmName("assignScaleType")
        set(value) {
            getOrCreateImageView().scaleType = value
        }

    /**
     * Creates the image view on first need with centre crop, and later calls return that same
     * instance. Children draw in the order they were added, so an image view created after the
     * busy or load view sits above them.
     */
    fun getOrCreateImageView(): ImageView {
        var imageView = this.imageView
        if (imageView == null) {
            imageView = ImageView(context)
            this.imageView = imageView
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(imageView)
        }
        return imageView
    }

    /**
     * Subscribes only when the view is attached and an animatable drawable is already shown. The
     * drawable is read again inside doOnNext, so the one stopped is whatever the view shows when
     * the flip starts.
     */
    private fun stopAnimationOnFlip() {
        val view = imageView
        if (attached && view != null && view.drawable is Animatable) {
            FlipProgressEvents.getInstance()
                .filter { it.type == FlipProgressEvents.FlipEventType.FLIP_STARTED }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    val drawable = view.drawable
                    if (drawable is Animatable) {
                        drawable.stop()
                    }
                }
                .bindTo(this)
                .subscribe()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        stopAnimationOnFlip()
    }

    private fun getOrCreateBusyView(): FLBusyView {
        var view = busyView
        if (view == null) {
            view = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            busyView = view
            val busyViewSize = resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
            val params = FrameLayout.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER)
            view.layoutParams = params
            addView(view)
        }
        return view
    }

    private fun getOrCreateLoadView(): View {
        var view = loadView
        if (view == null) {
            view = FLChameleonImageView(context)
            loadView = view
            // Download icon drawn white and light gray while pressed; its clicks go to this view's
            // onClick.
            view.setImageResource(R.drawable.icon_download)
            val iconColor = AndroidUtils.getColorById(context, R.color.white)
            val iconPressColor = AndroidUtils.getColorById(context, R.color.gray_light)
            view.setDefaultAndPressedColor(iconColor, iconPressColor)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            view.layoutParams = params
            view.setOnClickListener(this)
            addView(view)
        }
        return view
    }

    /**
     * Cancels the held request before passing it to into with this view. Then it hides the icon
     * and clears the field, so a repeated click does not run the request again.
     */
    override fun onClick(v: View) {
        val loader = onDemandLoader
        if (loader != null) {
            loader.cancel()
            loader.into(this)
            loadView?.visibility = View.INVISIBLE
            onDemandLoader = null
        }
    }

    /**
     * Example with 800x600 media: width EXACTLY 400 and height AT_MOST 250 gives 400*600/800 =
     * 300, capped to 250. Height EXACTLY 300 with unconstrained width gives 300*800/600 = 400.
     * With neither exact, the size starts at 800x600 and only an AT_MOST size caps each side.
     * Integer division truncates.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mediaWidth <= 0 || mediaHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        var width: Int
        var height: Int
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec)
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec)
            } else {
                height = width * mediaHeight / mediaWidth
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    val heightMax = MeasureSpec.getSize(heightMeasureSpec)
                    height = height.coerceAtMost(heightMax)
                }
            }
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec)
            width = height * mediaWidth / mediaHeight
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                val widthMax = MeasureSpec.getSize(widthMeasureSpec)
                width = width.coerceAtMost(widthMax)
            }
        } else {
            width = mediaWidth
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                val widthMax = MeasureSpec.getSize(widthMeasureSpec)
                width = width.coerceAtMost(widthMax)
            }
            height = mediaHeight
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                val heightMax = MeasureSpec.getSize(heightMeasureSpec)
                height = height.coerceAtMost(heightMax)
            }
        }

        // The image view gets the computed size exactly. The overlays are measured against the
        // parent's specs using their own layout params.
        imageView?.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        busyView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
        loadView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
        setMeasuredDimension(width, height)
    }

    fun setBitmap(bitmap: Bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * Values in [0, 1) go to the busy view, which is created on first need; 1.0 or a negative
     * value hides an existing one.
     */
    fun setDownloadProgress(progress: Float) {
        if (progress >= 0f && progress < 1.0f) {
            getOrCreateBusyView().setProgressPercent(progress)
        } else {
            busyView?.visibility = View.INVISIBLE
        }
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    override fun setForeground(foreground: Drawable?) {
        super.setForeground(foreground)
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * Holds the request for onClick and shows the load icon instead of loading at once.
     */
    fun setOnDemandImageUrl(onDemandLoader: ImageLoader.Request) {
        this.onDemandLoader = onDemandLoader
        getOrCreateLoadView().visibility = View.VISIBLE
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        getOrCreateImageView().scaleType = scaleType
    }
}
