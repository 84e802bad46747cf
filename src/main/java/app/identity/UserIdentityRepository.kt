/*
 * Keeps three identifiers in the given SharedPreferences and creates missing ones on first read:
 * udid from HashUtils.sha1 of the device ANDROID_ID or a random UUID, tuuid from a random UUID,
 * and uid from preferences or "0". The uid is also cached in memory. reset clears that cache and
 * removes uid and tuuid but keeps udid, so later reads make a new tuuid and reload uid. syncUser
 * only invokes the supplied callback.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.edit
import app.util3.HashUtils
import java.util.UUID

class UserIdentityRepository(
    private val appContext: Context,
    private val userIdsSharedPrefs: SharedPreferences,
    private val syncUserFunction: () -> Unit,
) : UserIdentity {

    /**
     * Null until userId is first read, and again after reset.
     */
    private var cachedUserId: UserId? = null

    companion object {
        private const val KEY_UDID = "udid"
        private const val KEY_UID = "uid"
        private const val KEY_TUUID = "tuuid"
    }

    private fun generateDeviceId(appContext: Context): String {
        // When ANDROID_ID is null a random UUID is hashed instead; the udid getter stores the
        // result, so later reads stay stable.
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        return HashUtils.sha1(androidId)
    }

    override val udid: String
        get() {
            var deviceId = userIdsSharedPrefs.getString(KEY_UDID, null)
            if (deviceId == null) {
                deviceId = generateDeviceId(appContext)
                userIdsSharedPrefs.edit {
                    putString(KEY_UDID, deviceId)
                }
            }
            return deviceId
        }

    override val uid: String
        get() = userId.id

    override val tuuid: String
        /**
         * Locks on this repository, as reset and userId do, so a reset cannot interleave with
         * reading or creating the tuuid.
         */
        @Synchronized get() {
            var tuuid = userIdsSharedPrefs.getString(KEY_TUUID, null)
            if (tuuid == null) {
                tuuid = UUID.randomUUID().toString()
                userIdsSharedPrefs.edit {
                    putString(KEY_TUUID, tuuid)
                }
            }
            return tuuid
        }

    @Synchronized
    fun reset() {
        cachedUserId = null
        // After this, the next userId read finds no stored uid and gets "0", and the next tuuid
        // read writes a new UUID.
        userIdsSharedPrefs.edit {
            remove(KEY_UID)
            remove(KEY_TUUID)
        }
    }

    val userId: UserId
        @Synchronized get() {
            return cachedUserId ?: run {
                // Retrieve user id from shared preferences if not in memory
                val userIdStr = userIdsSharedPrefs.getString(KEY_UID, null)
                val userId = if (userIdStr != null) {
                    UserId(userIdStr)
                } else {
                    // The "0" id is cached like a stored one, so a uid written to preferences
                    // later is not seen until reset.
                    UserId.create()
                }
                cachedUserId = userId
                userId
            }
        }

    suspend fun syncUser() {
        // Runs the constructor-supplied callback and nothing else.
        syncUserFunction()
    }
}
