/*
 * Builds a UserIdentityRepository from a context, preferences and sync callback, and hands out
 * that repository as UserIdentity.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences

object IdentityModule {
    fun createRepository(
        appContext: Context,
        userIdsSharedPrefs: SharedPreferences,
        syncUserFunction: () -> Unit,
    ): UserIdentityRepository {
        return UserIdentityRepository(appContext, userIdsSharedPrefs, syncUserFunction)
    }

    fun provideIdentity(userRepository: UserIdentityRepository): UserIdentity {
        // The repository itself is returned, not a copy or wrapper.
        return userRepository
    }
}
