package flipboard.model

import base.BaseModel

/** The action behind a [UserCommsItem]'s accept button. */
data class UserCommsAction(
    val type: UserCommsActionType?,
    val value: String?
) : BaseModel()
