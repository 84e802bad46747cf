package accounts

import flipboard.service.FlipboardUserSession
import flipboard.service.SecondaryUserSession
import flipboard.service.UserScoped
import flipboard.service.UserScopedSession
import io.reactivex.rxjava3.core.Observable

/** The signed-in user's accounts as a stream (the profile tab follows it). */
object AccountManager {
    val accountState = AccountState()

    class AccountState {
        /** Fires whenever the user signs in or out, or a service account is added or removed. */
        fun changes(): Observable<UserScoped> = UserScoped.getEvents()
            .filter { it is UserScopedSession || it is FlipboardUserSession || it is SecondaryUserSession }
    }
}
