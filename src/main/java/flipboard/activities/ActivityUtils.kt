package flipboard.activities

import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.UserSession

/** What the settings screens (muted authors and domains) read and change of the signed-in user. */
object ActivityUtils {
    @JvmStatic
    fun getManager(): UserStateAccess = UserStateAccess

    /** The signed-in user (the comments screen reads its accounts and sections). */
    @JvmStatic
    fun getCurrentUser(): UserSession = FlipboardManager.instance.currentUser

    object UserStateAccess {
        /** The user's stored state; a fresh one when none was loaded yet. */
        fun getUser(): UserState {
            val user = FlipboardManager.instance.currentUser
            return user.userState?.takeIf { it.state != null } ?: user.createUserState()
        }

        fun unmuteAuthors(authors: List<UserState.MutedAuthor>) {
            FlipboardManager.instance.currentUser.unmuteAuthors(authors)
        }

        fun unmuteSourceDomains(domains: List<String>) {
            FlipboardManager.instance.currentUser.unmuteSourceDomains(domains)
        }
    }
}
