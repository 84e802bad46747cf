package flipboard.model

import base.BaseModel

class Creative(val Linear: Linear?) : BaseModel()
