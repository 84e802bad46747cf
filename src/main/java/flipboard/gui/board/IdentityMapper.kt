/*
 * Returns each UserOnlyRequest unchanged; being an object, one shared instance serves every
 * caller.
 */
package flipboard.gui.board

import flipboard.service.UserOnlyRequest
import io.reactivex.rxjava3.functions.Function
object IdentityMapper : Function<UserOnlyRequest, UserOnlyRequest> {
    override fun apply(request: UserOnlyRequest): UserOnlyRequest {
        return request
    }
}
