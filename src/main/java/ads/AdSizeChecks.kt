package ads

import flipboard.model.Ad

/** Whether the ad is a 300x250 banner. */
fun Ad.is300x250(): Boolean = is300x250Mraid

/** Whether the ad is a 300x600 banner. */
val Ad.is300x600: Boolean get() = is300x600Mraid

/** Whether the ad is a 360x470 banner. */
val Ad.is360x470: Boolean get() = is360x470Mraid
