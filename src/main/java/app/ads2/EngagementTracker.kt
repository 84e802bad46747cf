/*
 * Keeps engagement signals in preferences and combines them with config thresholds in isHappyUser.
 * The signals are the last crash time, a detail-view counter that each crash resets, and a rolling
 * set of launch timestamps. recordCrash, recordDetailView and recordAppLaunch feed these values. A
 * separate in-memory restart flag is set and consumed under the object's lock.
 */
package app.ads2

import android.annotation.SuppressLint
import android.text.format.DateUtils
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardApp
import flipboard.service.SettingsPrefs
import app.util2.PreferenceDelegates
import app.di.LocaleManager

object EngagementTracker {
    private var restartPending: Boolean = false

    /**
     * Approximates eligibility for the in-app review flow: enough time and detail views since the
     * last crash, an own locale when the config asks for one, and enough recent app launches.
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val preferences = FlipboardApp.getInstance().getPreferences()
        val config = ConfigSettingStore.getConfig()
        var lastCrashTimestamp = preferences.getLong("happy_user_key_last_crash", 0)
        // On the first check, the missing crash time is stamped as now, so the days-since-crash
        // clock starts then. Example: with a 3-day minimum, the first condition needs 259200000 ms
        // since that stamp.
        if (lastCrashTimestamp == 0L) {
            lastCrashTimestamp = System.currentTimeMillis()

            FlipboardApp.getInstance().getPreferences().edit()
                    .putLong("happy_user_key_last_crash", lastCrashTimestamp)
                    .apply()
        }

        return System.currentTimeMillis() - lastCrashTimestamp >= config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS
                && preferences.getInt("happy_user_key_detail_views_since_last_crash", 0) >= config.happyUserMinimumDetailViewsSinceLastCrash
                && (!config.happyUserHasOwnLocale || LocaleManager.hasOwnLocale())
                && getActiveAppLaunchCount() >= config.activeUserMinimumAppUsesLastPeriod
    }

    /**
     * Record an app launch time
     */
    @JvmStatic
    fun recordAppLaunch() {
        val appLaunches = PreferenceDelegates.getStringSet(SettingsPrefs.getSettingsPrefs(), "active_user_key_app_launches") ?: emptySet()
        val config = ConfigSettingStore.getConfig()
        // Keeps only launches younger than the period, then adds now. Example: with a 7-day
        // period, a launch 8 days old is dropped. Times are stored as decimal strings in a set, so
        // two launches in the same millisecond count once.
        val launchDates = appLaunches.map { it.toLong() }.filter {
            System.currentTimeMillis() - it < config.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS
        }.map { it.toString() }.toMutableSet()

        launchDates.add(System.currentTimeMillis().toString())
        FlipboardApp.getInstance().getPreferences().edit().putStringSet("active_user_key_app_launches", launchDates).apply()
    }

    private fun getActiveAppLaunchCount(): Int {
        val appLaunches = PreferenceDelegates.getStringSet(SettingsPrefs.getSettingsPrefs(), "active_user_key_app_launches") ?: return 0

        return appLaunches.size
    }

    /**
     * Saves a timestamp of the latest app crash
     */
    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun recordCrash() {
        // commit writes synchronously, so the crash time and the counter reset are stored before
        // this returns.
        FlipboardApp.getInstance().getPreferences().edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun recordDetailView() {
        val detailViews = FlipboardApp.getInstance().getPreferences().getInt("happy_user_key_detail_views_since_last_crash", 0)

        FlipboardApp.getInstance().getPreferences().edit()
                .putInt("happy_user_key_detail_views_since_last_crash", detailViews + 1)
                .apply()
    }

    @JvmStatic
    @Synchronized fun consumeRestartPending(): Boolean {
        // Reading and clearing under one lock means only one caller sees true for each
        // setRestartPending(true).
        val pending = restartPending

        this.restartPending = false

        return pending
    }

    @JvmStatic
    @Synchronized fun setRestartPending(pending: Boolean) {
        this.restartPending = pending
    }
}
