package flipboard.gui.board

import flipboard.service.UserOnlyRequest
import ro.Function

object IdentityMapper : Function<UserOnlyRequest, UserOnlyRequest> {
    override fun apply(it: UserOnlyRequest): UserOnlyRequest {
        return it
    }
}
