/*
 * Serves server settings from preferences, rereading them on each call. A stored base URL override
 * wins over the default passed in, and tracing stays off unless its flag is stored as true.
 */
package app.info

import android.content.SharedPreferences

internal class ServerSettingsStore(
    private val settingsSharedPrefs: SharedPreferences,
    private val defaultBaseUrl: String
) : ServerSettings {

    fun getBaseUrlOverride(): String? {
        return settingsSharedPrefs.getString("pref_key_flap_base_url_override", null)
    }

    override fun getBaseUrl(): String {
        return getBaseUrlOverride() ?: defaultBaseUrl
    }

    override fun isServerTracingEnabled(): Boolean {
        return settingsSharedPrefs.getBoolean("force_enable_server_tracing", false)
    }

    companion object

}
