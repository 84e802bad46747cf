package flipboard.model

import base.BaseModel

/** An ad size (in dp) an ad slot accepts. */
data class DfpAdSize(val width: Int, val height: Int) : BaseModel()
