/*
 * Holds an optional mutable list of float frame values for a gallery layout.
 */
package flipboard.model

import base.BaseModel

class GalleryCustomizations(val frame: MutableList<Float>?) : BaseModel()
