/*
 * The user-identity bindings AppComponent calls by name; the module is IdentityModule.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences

/**
 * Its JvmStatic provide is a plain static method for Java callers, passing its three inputs
 * unchanged to IdentityModule.createRepository.
 */
object UserIdentityRepositoryFactory {
    @JvmStatic
    fun provide(appContext: Context, userIdsSharedPrefs: SharedPreferences, syncUserFunction: () -> Unit): UserIdentityRepository =
        IdentityModule.createRepository(appContext, userIdsSharedPrefs, syncUserFunction)
}

/**
 * Derives the identity from the repository built above.
 */
object UserIdentityFactory {
    @JvmStatic fun provide(userRepository: UserIdentityRepository): UserIdentity = IdentityModule.provideIdentity(userRepository)
}
