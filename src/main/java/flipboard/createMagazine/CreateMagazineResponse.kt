package flipboard.createMagazine

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The answer of `v1/curator/createMagazine`: the magazine the server made. */
class CreateMagazineResponse : FlipboardBaseResponse() {
    @JvmField
    var magazine: Magazine? = null
}
