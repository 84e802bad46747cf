package ads

import flipboard.util.FlipLog

// Log channel for the home carousel pager.
val homeCarouselTag: FlipLog = FlipLog.getOrCreate("home carousel pager")
