/*
 * Wraps an id string; create() gives an id of "0".
 */
package app.identity

class UserId(val id: String) {
    companion object {
        fun create(): UserId = UserId("0")
    }
}
