/*
 * Links an id and a mutable url to that item's optional customizations.
 */
package flipboard.model

import base.BaseModel

class FeedItemCustomizer(var url: String?, val id: String?, val customizations: FeedItemCustomizations?) : BaseModel()
