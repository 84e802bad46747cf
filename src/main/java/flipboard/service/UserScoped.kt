package flipboard.service

import io.reactivex.rxjava3.core.Observable

/** An event about one user's sections or accounts, posted on [UserSession.sectionEvents]. */
abstract class UserScoped(val user: UserSession) {
    companion object {
        /** The stream of these events. */
        @JvmStatic
        fun getEvents(): Observable<UserScoped> = UserSession.sectionEvents.events()
    }
}

/** The user's list of sections changed. */
class UserScopedImpl(user: UserSession) : UserScoped(user)

/** The user's session (sign-in state or service accounts) changed. */
class UserScopedSession(user: UserSession) : UserScoped(user)
