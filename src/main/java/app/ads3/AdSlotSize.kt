package app.ads3

import com.google.android.gms.ads.AdSize

/**
 * The banner sizes an ad slot can ask for, keyed as the remote config's minimum-app-version map
 * keys them ("300x250" ...). Fixed-size banners need that much room; the 1x1 (full-screen) slot
 * takes what there is.
 */
enum class AdSlotSize(val key: String, val width: Int, val height: Int, val shouldCheckAvailableSpace: Boolean) {
    _320x50("320x50", 320, 50, true),
    _300x250("300x250", 300, 250, true),
    _300x600("300x600", 300, 600, true),
    _360x470("360x470", 360, 470, true),
    _1x1("1x1", 1, 1, false);

    val adSize: AdSize
        get() = AdSize(width, height)

    companion object {
        /** The key of the slot size a loaded banner has, e.g. "320x50". */
        @JvmStatic
        fun fromSize(width: Int, height: Int): String =
            values().firstOrNull { it.width == width && it.height == height }?.key ?: "${width}x$height"
    }
}
