/*
 * Reads boolean and long feature flags from Firebase Remote Config, falling back to a per-flag
 * default when the key has no value. It also fetches new values, which take effect only once
 * activated.
 */
package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {

    /**
     * An empty or blank string value counts as unset, so a remote "false" is still returned while
     * an absent key gives the default.
     */
    private fun getBooleanFlag(key: String, defaultValue: Boolean): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return if (remoteConfig.getString(key).isNullOrBlank()) {
            defaultValue
        } else {
            remoteConfig.getBoolean(key)
        }
    }

    private fun getLongFlag(key: String, defaultValue: Long): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return if (remoteConfig.getString(key).isNullOrBlank()) {
            defaultValue
        } else {
            remoteConfig.getLong(key)
        }
    }

    @JvmStatic
    fun shouldOpenPopupInOriginalWebView(): Boolean {
        return getBooleanFlag("open_popup_in_original_web_view", true)
    }

    @JvmStatic
    fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.fetch()
            .addOnCompleteListener { onFetchComplete(it) }
    }

    private fun onFetchComplete(task: Task<*>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    fun isPersistentVideoAdsEnabled(): Boolean {
        return getBooleanFlag("briefing_show_persistent_video_ads", true)
    }

    fun isAdsPartnerSettingsEnabled(): Boolean {
        return getBooleanFlag("enable_ads_partner_settings", true)
    }

    /** Whether popups and mail links of web pages open inside the app (else in an external viewer). */
    @JvmStatic
    fun isInAppUrlHandlingEnabled(): Boolean = getBooleanFlag("enable_in_app_url_handling", true)

    /**
     * Follows the same blank rule as the boolean flags and returns -1 when the key is unset.
     */
    val insertSimilarArticleDelaySeconds: Long
        get() = getLongFlag("insert_similar_article_delay_seconds", -1)

    fun isNglForEditorialFeedsEnabled(): Boolean {
        return getBooleanFlag("enable_ngl_for_editorial_feeds", true)
    }

}
