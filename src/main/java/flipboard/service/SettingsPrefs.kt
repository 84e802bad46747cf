/*
 * Exposes the app's three preference files (settings, user settings and no-backup settings) as
 * top-level properties, top-level functions and static members of SettingsPrefs, all reading
 * through the same three PrefsOf objects. PrefsOf fetches its file from SharedPreferencesFactory
 * with the current FlipboardApp.instance on every access, so no reference is kept here.
 */
package flipboard.service

import android.content.SharedPreferences
import storage.SharedPreferencesFactory

/** A preference file of the running app, opened anew each time (the test host makes a new app per test, in one process). */
private class PrefsOf(private val name: SharedPreferencesFactory.Name) : Lazy<SharedPreferences> {
    /**
     * A getter, not a stored field; isInitialized reports true even before any read.
     */
    override val value: SharedPreferences get() = SharedPreferencesFactory.sharedPreferences(FlipboardApp.instance.appContext, name)
    override fun isInitialized() = true
}

private val settingsLazy = PrefsOf(SharedPreferencesFactory.Name.flipboard_settings)

private val userSettingsLazy = PrefsOf(SharedPreferencesFactory.Name.user_settings)

private val noBackupSettingsLazy = PrefsOf(SharedPreferencesFactory.Name.flipboard_settings_no_backup)

/**
 * Renamed getters: a property named settingsPrefs would compile to getSettingsPrefs(), which
 * clashes on the JVM with the function of that name below.
 */
@get:JvmName("settingsPrefsValue") val settingsPrefs by settingsLazy
@get:JvmName("userSettingsPrefsValue") val userSettingsPrefs by userSettingsLazy
@get:JvmName("noBackupPrefsValue") val noBackupPrefs: SharedPreferences by noBackupSettingsLazy

fun getSettingsPrefs(): SharedPreferences = settingsPrefs
fun getUserSettingsPrefs(): SharedPreferences = userSettingsPrefs

/** The same preference files under the static name callers write (`SettingsPrefs.getSettingsPrefs()` ...). */
object SettingsPrefs {
    /**
     * Same renaming, to avoid clashing with the JvmStatic functions below; getSharedPreferences,
     * getSharedPrefs and getInstance also return the settings file.
     */
    @get:JvmName("settingsPrefsValue") val settingsPrefs: SharedPreferences get() = settingsLazy.value
    @get:JvmName("userSettingsPrefsValue") val userSettingsPrefs: SharedPreferences get() = userSettingsLazy.value
    @JvmStatic fun getSettingsPrefs(): SharedPreferences = settingsLazy.value
    @JvmStatic fun getUserSettingsPrefs(): SharedPreferences = userSettingsLazy.value
    @JvmStatic fun getNoBackupPrefs(): SharedPreferences = noBackupSettingsLazy.value
    @JvmStatic fun getSharedPreferences(): SharedPreferences = settingsLazy.value
    @JvmStatic fun getSharedPrefs(): SharedPreferences = settingsLazy.value
    @JvmStatic fun getInstance(): SharedPreferences = settingsLazy.value
}
