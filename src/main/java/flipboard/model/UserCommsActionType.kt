package flipboard.model

import json.JsonName

/** What the value of a [UserCommsAction] is: a URL to open, the id of the next item to show, or an app-defined action. */
enum class UserCommsActionType {
    @JsonName("url")
    URL,
    @JsonName("sequence")
    SEQUENCE,
    @JsonName("custom")
    CUSTOM
}
