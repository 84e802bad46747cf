/*
 * Mutable ad unit model with nullable type, key-value map and unit id.
 */
package flipboard.model

import base.BaseModel

class AdUnit : BaseModel() {
    var type: String? = null
    var kvs: Map<String, Any>? = null
    var unit_id: String? = null
}
