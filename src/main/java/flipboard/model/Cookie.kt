package flipboard.model

import base.BaseModel

/**
 * Model of serialized cookie
 */
data class Cookie(val name: String, val domain: String, val value: String) : BaseModel()
