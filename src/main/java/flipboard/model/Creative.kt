/*
 * Holds one optional value, annotated with the JSON name "Linear".
 */
package flipboard.model

import base.BaseModel
import json.JsonName

class Creative(@JsonName("Linear") val linear: Linear?) : BaseModel()
