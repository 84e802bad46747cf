package flipboard.model

import base.BaseModel

/** A VAST video ad as the ad server sends it (already turned into JSON): its ad and creatives. */
class Vast(val ad: VastAd?) : BaseModel() {
    class VastAd(val creatives: List<Creative>?, val impression: List<String>? = null) : BaseModel()
}
