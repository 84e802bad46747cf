/*
 * Carries an optional title and image string; either may be null.
 */
package flipboard.model

import base.BaseModel

class Customizations(val title: String?, val image: String?) : BaseModel()
