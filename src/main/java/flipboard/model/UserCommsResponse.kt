package flipboard.model

import base.BaseModel

/** The edu endpoint's answer: the user communications for this user. */
class UserCommsResponse(
    val results: List<UserCommsItem> = emptyList()
) : BaseModel()
