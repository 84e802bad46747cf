/*
 * Wraps an item's optional customizations in a BaseModel subclass.
 */
package flipboard.model

import base.BaseModel

class Details(val customizations: Customizations?) : BaseModel()
