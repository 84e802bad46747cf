package flipboard.model

import json.JsonName

/** The kind of a [UserCommsItem]. */
enum class UserCommsType {
    @JsonName("edu")
    EDU,
    @JsonName("tooltip")
    TOOLTIP,
    @JsonName("dialog")
    DIALOG,
    @JsonName("direct_response")
    DIRECT_RESPONSE
}
