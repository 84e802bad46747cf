package flipboard.model

import base.BaseModel

/** A profile/section metric (followers, articles, magazines ...): its formatted value and raw count. */
data class Metric @JvmOverloads constructor(
    val type: String,
    val value: String? = null,
    val raw: Int = 0,
    val displayName: String? = null
) : BaseModel()
