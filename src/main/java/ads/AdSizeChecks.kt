package ads

import flipboard.model.Ad

/** Whether the ad is a 300x250 banner. */
fun Ad.is300x250(): Boolean = is300x250Mraid
