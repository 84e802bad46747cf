/*
 * Runs at app startup through androidx.startup, with no other initializers it depends on: it opens
 * the flipboard_settings preferences, attaches them to LogTag, checks a stored version code
 * against 5445 and then initializes MobileAds. settingsSharedPrefs must be assigned before
 * latestAppVersionCode is read, because that property's delegate builds its int preference from
 * that field.
 */
package com.flipboard.startup

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.startup.Initializer
import com.google.android.gms.ads.MobileAds
import storage.SharedPreferencesFactory
import app.util.lazyPreference
import app.util2.PreferenceDelegates
import vn.LogTag

/**
 * Early startup milestones
 */
class AppStartupInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        initSettingsAndAds(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    /**
     * Stored under pref_key_latest_app_version_code with 0 passed as the default, so a fresh
     * install reads 0 and takes the reset branch below.
     */
    private var latestAppVersionCode: Int by lazyPreference {
        PreferenceDelegates.intPref(settingsSharedPrefs, "pref_key_latest_app_version_code", 0)
    }

    private lateinit var settingsSharedPrefs: SharedPreferences

    fun initSettingsAndAds(context: Context) {
        // Has to come first, because reading latestAppVersionCode before this lateinit field is
        // set would throw.
        settingsSharedPrefs = SharedPreferencesFactory.sharedPreferences(context, SharedPreferencesFactory.Name.flipboard_settings)
        LogTag.attach(settingsSharedPrefs)
        // 5445 is the current app version code
        if (latestAppVersionCode != 5445) {
            // The new code is stored before the reset, so the timestamp is cleared only once for
            // each version change.
            latestAppVersionCode = 5445
            // The version code changed; clear out the last modified timestamp of the config JSON.
            settingsSharedPrefs.edit {
                putString("LastModified-config.json", null)
            }
        }
        MobileAds.initialize(context)
    }
}
