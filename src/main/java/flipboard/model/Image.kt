/*
 * Describes one image: URLs at up to four sizes, its original pixel size, and a comma-separated
 * hints string from which colors, a focus point and crop flags are read lazily. To choose a URL
 * for a target size, the code walks the valid URLs from small to xlarge. It compares each size's
 * scaled dimensions against the requested size, adjusted for screen density. The scaled dimensions
 * are computed once and cached in transient fields. A placeholder instance has no URLs and carries
 * only a gray drawable.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import base.BaseModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.util.AgentInfoHolder
import kotlin.math.min
import kotlin.math.roundToInt

data class Image(
        val originalURL: String? = null,
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        val videoURL: String? = null,
        var original_width: Int = 0,
        var original_height: Int = 0,
        var original_hints: String? = null,
        var original_features: String? = null,
        var attribution: String? = null,
        var canSaveImage: Boolean = true
) : BaseModel() {

    /**
     * Set once initScaledDimensions has filled the six cached sizes; isSizeLargeEnough checks it
     * before reading them.
     */
    @Transient
    private var scaledDimensionsCalculated = false
    /**
     * Each cached size stays -1 until initScaledDimensions runs.
     */
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    /**
     * Cache for getFocus; it stays null when the hint is missing or malformed, so those cases are
     * parsed again on every call.
     */
    @Transient
    private var focus: PointF? = null

    /**
     * A drawable lets isValid return true even with no usable URL, as createPlaceholder relies on.
     */
    @Transient
    var drawable: Drawable? = null

    enum class Size {
        NA,
        S,
        M,
        L,
        XL
    }

    /**
     * For hints "domcolor-ff0000-00ff00,still" the text after the 9-character key up to the comma
     * splits into two colors. Null hints or a missing key give an empty array; a token parseColor
     * rejects throws out of this initializer.
     */
    val dominantColors: IntArray by lazy {
        original_hints?.let { hints ->
            val dominantColorKeyIndex = hints.indexOf("domcolor-")
            if (dominantColorKeyIndex > -1) {
                var dominantColorsEndIndex = hints.indexOf(",", dominantColorKeyIndex)
                if (dominantColorsEndIndex == -1) dominantColorsEndIndex = hints.length
                // dropLastWhile removes the empty token left by a trailing '-'.
                val parsedDominantColorsList = hints.substring(dominantColorKeyIndex + 9, dominantColorsEndIndex).split("-".toRegex()).dropLastWhile(String::isEmpty)
                parsedDominantColorsList.map { Color.parseColor("#$it") }.toIntArray() // Parsed dominant colors
            } else {
                null
            }
        } ?: IntArray(0)
    }

    /**
     * Reads the first hint starting with "backgroundcolor" and parses its second '-' piece, so
     * "backgroundcolor-336699" gives #336699. A missing hint, a missing piece or bad hex gives
     * null.
     */
    val backgroundColorHint: Int? by lazy {
        getHint("backgroundcolor")?.split('-')?.getOrNull(1)?.let {
            try {
                Color.parseColor("#$it")
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * This list contains a pair of image url and size, it's sorted in order ascending
     * by image size
     */
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        /**
         * Maps an image url, size pair to Pair<String, Size> object
         */
        fun wrap(url: String?, size: Size): Pair<String, Size>? {
            // toHttpUrlOrNull rejects anything that is not an http or https URL, so such entries
            // never reach the list.
            return if (url != null && url.toHttpUrlOrNull() != null) {
                Pair<String, Size>(url, size)
            } else {
                null
            }
        }

        // Create list of (url,size) pairs in the progressive loading order and filter out invalid images
        listOfNotNull(
                wrap(this.smallURL, Size.S),
                wrap(this.mediumURL, Size.M),
                wrap(this.largeURL, Size.L),
                wrap(this.xlargeURL, Size.XL)
        )
    }

    /**
     * Matches by prefix on each comma-separated token and returns the whole token, not just its
     * value.
     */
    private fun getHint(hintName: String) = original_hints?.let { hints -> hints.split(',').firstOrNull { it.startsWith(hintName) } }

    /**
     * Calculates the dimensions that the small, medium and large images fit the maximum dimension.
     * Skips scaling up.
     */
    private fun initScaledDimensions() {
        // small
        var ratio = min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        // The ratio fits both sides inside the limit. For a 1200x800 original with the 240 limit,
        // min(0.2, 0.3)=0.2 gives 240x160; a ratio of 1 or more keeps the original size.
        if (ratio >= 1f) {
            // skip scaling up
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * ratio).roundToInt()
            smallHeight = (original_height * ratio).roundToInt()
        }

        // medium
        ratio = min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height)
        if (ratio >= 1f) {
            // skip scaling up
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * ratio).roundToInt()
            mediumHeight = (original_height * ratio).roundToInt()
        }
        // Large
        ratio = min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height)
        if (ratio >= 1f) {
            // skip scaling up
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * ratio).roundToInt()
            largeHeight = (original_height * ratio).roundToInt()
        }
        // Once set, later changes to original_width or original_height do not refresh the cached
        // sizes.
        scaledDimensionsCalculated = true
    }

    /**
     * Checks if provided image size is large enough for the device(size and density)
     */
    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val density = AgentInfoHolder.displayMetrics
        val xdpi = density.xdpi
        val ydpi = density.ydpi

        // Desired pixels are converted at no more than 210 ppi. A 1000px height on a 420 ydpi
        // screen needs only 1000/420*210=500px, while a 160 dpi screen needs the full 1000.
        val height = (desiredHeight / ydpi * min(MAXIMUM_REQUIRED_PPI, ydpi)).toInt()
        val width = (desiredWidth / xdpi * min(MAXIMUM_REQUIRED_PPI, xdpi)).toInt()
        // XL and NA fall to else and always count as large enough.
        return when (size) {
            Image.Size.S -> smallWidth >= width && smallHeight >= height
            Image.Size.M -> mediumWidth >= width && mediumHeight >= height
            Image.Size.L -> largeWidth >= width && largeHeight >= height
            else -> true
        }
    }

    /**
     * Returns the largest version of this image that is available. Follows the progressive order
     * small-->medium-->large--->xlarge
     */
    private fun largestAvailableSize() = this.sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    /**
     * Returns 0f when either side is zero or negative.
     */
    fun aspectRatio() = if (original_width > 0 && original_height > 0) original_width * 1.0f / original_height else 0f

    fun canShowFullBleed(): Boolean {
        // Null hints allow full bleed; each flag is a substring match anywhere in the hints.
        val originalHints = this.original_hints ?: return true
        return !(originalHints.contains("graphic") || originalHints.contains("tiny") || originalHints.contains("nocrop"))
    }

    /**
     * Compares enum order, so a medium, large or xlarge URL must be valid.
     */
    fun canShowOnCover() = largestAvailableSize() > Image.Size.S

    /**
     * Returns the url of the image that this a best fit for the dimensions
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        // Returns the first valid URL, smallest first, that is large enough. Otherwise it falls
        // back to the largest one, or null when no URL is valid.
        for ((first, second) in this.sortedAvailableImages) {
            if (isSizeLargeEnough(second, desiredWidth, desiredHeight)) {
                return first
            }
        }
        return getLargestAvailableUrl()
    }

    fun getFocus(): PointF? {
        focus?.let { return focus }
        val originalHints = this.original_hints ?: return null
        // For "focus-300-150" on a 600x300 image, x is 300 and y is 150, stored as the fraction
        // (0.5, 0.5).
        var focalPointHintStartIndex = originalHints.indexOf("focus-")
        if (focalPointHintStartIndex >= 0) {
            try {
                focalPointHintStartIndex += 6
                val spaceIndex = originalHints.indexOf('-', focalPointHintStartIndex)
                // Without a '-' after the x value, focus is still null here.
                if (spaceIndex < 0) return focus
                var commaIndex = originalHints.indexOf(',', spaceIndex + 1)
                val focusX = originalHints.substring(focalPointHintStartIndex, spaceIndex).toInt().toFloat()
                // With no comma after y, the y value runs to the end of the hints.
                if (commaIndex < 0) {
                    commaIndex = originalHints.length
                }
                val focusY = originalHints.substring(spaceIndex + 1, commaIndex).toInt().toFloat()
                focus = PointF(focusX / original_width, focusY / original_height)
            } catch (itemIndex: NumberFormatException) {
                // malformed hint
                // do nothing
            }

        }
        return focus
    }

    /**
     * Prefers medium, and unlike the sorted list it does not check the URL's format.
     */
    fun getImage() = mediumURL ?: largeURL ?: smallURL ?: originalURL

    fun getLargestAvailableUrl() = this.sortedAvailableImages.lastOrNull()?.first

    fun getSmallestAvailableUrl() = this.sortedAvailableImages.firstOrNull()?.first

    /**
     * The explicit JVM name keeps this getter from clashing with the getSmallestAvailableUrl()
     * method.
     */
    @get:JvmName("smallestAvailableUrlValue")
    val smallestAvailableUrl: String? get() = getSmallestAvailableUrl()

    fun getSmallestUrl() = getSmallestAvailableUrl()

    fun getNumPixels() = this.original_width * this.original_height

    fun hasValidDimensions() = this.original_width > 0 && this.original_height > 0

    fun hasValidUrl() = this.sortedAvailableImages.isNotEmpty()

    fun isGraphic(): Boolean {
        return this.original_hints != null && this.original_hints!!.contains("graphic")
    }

    fun isStill(): Boolean {
        return this.original_hints != null && this.original_hints!!.contains("still")
    }

    fun isValid(): Boolean {
        // A placeholder passes through its drawable alone.
        return this.hasValidUrl() || this.drawable != null
    }

    fun noCrop(): Boolean {
        return this.original_hints != null && this.original_hints!!.contains("nocrop")
    }

    companion object {
        /**
         * Placeholder dimensions are used both for original_width/height and for the drawable's
         * bounds.
         */
        private const val PLACEHOLDER_WIDTH = 1920

        private const val PLACEHOLDER_HEIGHT = 1440

        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        /**
         * Density above this ppi does not raise the pixels required by isSizeLargeEnough.
         */
        private const val MAXIMUM_REQUIRED_PPI = 210.0f

        /**
         * The placeholder has no URLs, so getBestFitUrl returns null. Its 1920x1440 size gives an
         * aspect ratio of 1.333.
         */
        fun createPlaceholder() = Image(original_width = PLACEHOLDER_WIDTH, original_height = PLACEHOLDER_HEIGHT).apply {
            this.drawable = ShapeDrawable(RectShape()).apply {
                paint.color = Color.GRAY
                bounds = Rect(0, 0, PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT)
                intrinsicWidth = PLACEHOLDER_WIDTH
                intrinsicHeight = PLACEHOLDER_HEIGHT
            }
        }
    }
}
