package flipboard.model

import base.BaseModel

/** One page of a full-screen education [UserCommsItem]. */
data class UserCommsPage(
    val id: String?,
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val image: Image?,
    val darkImage: Image?
) : BaseModel()
