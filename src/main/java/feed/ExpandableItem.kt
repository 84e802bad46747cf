package feed

import app.feed.TapToExpandLabel

/** A feed item whose detail opens expanded (fading in) and that may log a tap-to-expand ad metric. */
interface ExpandableItem {
    val tapToExpandLabel: TapToExpandLabel?
}
