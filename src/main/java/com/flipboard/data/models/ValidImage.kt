/*
 * Wraps one image's set of sized URLs and picks the one that best fits a requested display size.
 * Instances come from create, which needs at least one sized URL, or from a Parcel or kotlinx
 * serialization. On first use, each non-blank sized URL becomes a candidate whose pixel size is
 * estimated from the original dimensions. getBestUrl and firstCandidateUrl then read that list in
 * order, from smallest to largest. writeToParcel and ValidImageCreator must keep the same field
 * order.
 */
package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import app.serialization.PointFSerializer
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * Should only be a valid image
 */
@Serializable
class ValidImage private constructor(
    val originalURL: String? = null,
    private val smallURL: String? = null,
    private val mediumURL: String? = null,
    private val largeURL: String? = null,
    private val xlargeURL: String? = null,
    var originalWidth: Int = 1200,
    var originalHeight: Int = 1600,
    var attribution: String? = null,
    private var canSaveImage: Boolean = true,
    val dominantColors: IntArray = IntArray(0),
    val isSuitableForFullPage: Boolean = false,
    val isStill: Boolean = true,
    @Serializable(with = PointFSerializer::class) val focus: PointF? = null,
    val noCrop: Boolean = false,
) : Parcelable {

    /**
     * A URL together with the pixel size estimated for it, used to check whether it covers a
     * target size.
     */
    private class ImageCandidate(val url: String, val width: Int, val height: Int)

    /**
     * Built once, on first access, in S, M, L, XL order with blank or null URLs dropped, so the
     * last entry is the largest URL present.
     */
    private val candidates: List<ImageCandidate> by lazy {
        if (originalWidth > 0 && originalHeight > 0) {
           listOfNotNull(
               createCandidate(smallURL, Size.S),
               createCandidate(mediumURL, Size.M),
               createCandidate(largeURL, Size.L),
               createCandidate(xlargeURL, Size.XL),
           )
        } else {
            // If either original dimension is not positive, sizes cannot be estimated. A single
            // candidate then takes the first non-null URL, preferring large, then medium, small
            // and xlarge, with the raw dimensions.
            listOf(
                ImageCandidate(
                    listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first(),
                    originalWidth, originalHeight
                )
            )
        }
    }

    enum class Size {
        S, M, L, XL
    }

    /**
     * Width divided by height, or 0 when either dimension is not positive. The defaults 1200x1600
     * give 0.75.
     */
    val aspectRatio: Float get() = if (originalWidth > 0 && originalHeight > 0)
        originalWidth.toFloat() / originalHeight else 0f

    /**
     * True when the width is at least 1.6 times the height.
     */
    val isWide: Boolean get() = aspectRatio >= 1.6f

    /**
     * URL of the last (largest) candidate, if any
     */
    val firstCandidateUrl: String? get() = candidates.lastOrNull()?.url

    /** The largest URL this image has. */
    val url: String? get() = firstCandidateUrl

    /**
     * Caps each DPI at 210 and scales the desired size to match. For example, 1080x1920 at 420 dpi
     * becomes 540x960. It returns the smallest candidate that covers both dimensions, or else the
     * largest candidate.
     */
    fun getBestUrl(
        desiredWidth: Int,
        desiredHeight: Int,
        widthDpi: Float,
        heightDpi: Float
    ): String? {
        val targetPageXDPI = widthDpi.coerceAtMost(210f)
        val targetPageYDPI = heightDpi.coerceAtMost(210f)
        val height = (desiredHeight.toFloat() / heightDpi * targetPageYDPI).toInt()
        val width = (desiredWidth.toFloat() / widthDpi * targetPageXDPI).toInt()

        return (candidates
            .firstOrNull { it.width >= width && it.height >= height }
            ?: candidates.lastOrNull())?.url
    }

    @Suppress("MoveVariableDeclarationIntoWhen")
    private fun createCandidate(url: String?, size: Size): ImageCandidate? {
        if (url == null || url.isBlank()) {
            return null
        }
        // The S, M and L URLs are assumed to fit within a square of this many pixels. XL is taken
        // to be the original size.
        val maxDimension: Float = when (size) {
            Size.S -> 240f
            Size.M -> 500f
            Size.L -> 1024f
            else /* Size.XL */ -> return ImageCandidate(url, originalWidth, originalHeight)
        }
        // The smaller ratio keeps both sides within the limit. For 1200x1600 at M, 500/1200 is
        // 0.417 and 500/1600 is 0.3125, so the candidate is estimated at 375x500.
        val ratio = (maxDimension / originalWidth).coerceAtMost(
            maxDimension / originalHeight)

        val w: Int
        val h: Int
        if (ratio >= 1) { // In case the original image is smaller than the max dimension.
            w = originalWidth
            h = originalHeight
        } else {
            w = (originalWidth * ratio).roundToInt()
            h = (originalHeight * ratio).roundToInt()
        }
        return ImageCandidate(url, w, h)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the reads in createFromParcel exactly. Booleans are stored as
     * ints, with 1 for true.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(originalURL)
        out.writeString(smallURL)
        out.writeString(mediumURL)
        out.writeString(largeURL)
        out.writeString(xlargeURL)
        out.writeInt(originalWidth)
        out.writeInt(originalHeight)
        out.writeString(attribution)
        out.writeInt(if (canSaveImage) 1 else 0)
        out.writeIntArray(dominantColors)
        out.writeInt(if (isSuitableForFullPage) 1 else 0)
        out.writeInt(if (isStill) 1 else 0)
        out.writeParcelable(focus, flags)
        out.writeInt(if (noCrop) 1 else 0)
    }

    companion object {
        fun create(
            originalURL: String? = null,
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalWidth: Int = 1200,
            originalHeight: Int = 1600,
            attribution: String? = null,
            canSaveImage: Boolean = true,
            dominantColors: IntArray = IntArray(0),
            isSuitableForFullPage: Boolean = false,
            isStill: Boolean = true,
            focus: PointF? = null,
            noCrop: Boolean = false,
        ): ValidImage? {
            // Returns null only when all four sized URLs are null, so originalURL alone never
            // yields an instance. Blank strings pass here but are dropped later as candidates.
            if (smallURL == null && mediumURL == null && largeURL == null && xlargeURL == null) {
                return null
            }
            return ValidImage(
                originalURL,
                smallURL,
                mediumURL,
                largeURL,
                xlargeURL,
                originalWidth,
                originalHeight,
                attribution,
                canSaveImage,
                dominantColors,
                isSuitableForFullPage,
                isStill,
                focus,
                noCrop)
        }

        /**
         * JvmField exposes this as the static CREATOR field that Android's Parcelable lookup
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ValidImage> = ValidImageCreator()
    }

    class ValidImageCreator : Parcelable.Creator<ValidImage> {
        /**
         * Reads fields in the order writeToParcel writes them. Any nonzero int becomes true.
         */
        override fun createFromParcel(parcel: Parcel): ValidImage = ValidImage(
            originalURL = parcel.readString(),
            smallURL = parcel.readString(),
            mediumURL = parcel.readString(),
            largeURL = parcel.readString(),
            xlargeURL = parcel.readString(),
            originalWidth = parcel.readInt(),
            originalHeight = parcel.readInt(),
            attribution = parcel.readString(),
            canSaveImage = parcel.readInt() != 0,
            dominantColors = parcel.createIntArray(),
            isSuitableForFullPage = parcel.readInt() != 0,
            isStill = parcel.readInt() != 0,
            focus = parcel.readParcelable(ValidImage::class.java.classLoader),
            noCrop = parcel.readInt() != 0,
        )

        override fun newArray(size: Int): Array<ValidImage?> = arrayOfNulls(size)
    }

}
