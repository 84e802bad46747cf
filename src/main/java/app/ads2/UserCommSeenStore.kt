/*
 * Stores a per-id seen flag in the settings preferences under "has_seen_user_comm_" followed by
 * the id, defaulting to unseen.
 */
package app.ads2

import flipboard.service.getSettingsPrefs

object UserCommSeenStore {
    private fun keyFor(id: String): String {
        return "has_seen_user_comm_$id"
    }

    fun hasSeen(id: String): Boolean {
        return getSettingsPrefs().getBoolean(keyFor(id), false)
    }

    fun setSeen(id: String, seen: Boolean) {
        val preferences = getSettingsPrefs()
        preferences.edit().putBoolean(keyFor(id), seen).apply()
    }
}
