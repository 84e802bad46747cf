/*
 * Builds a preference screen for the disk cache's storage location and maximum size plus a
 * clear-cache action, and exposes companion getters that read those choices back. The two list
 * preferences write string values under "cache_location" and "cache_size". getCacheLocation and
 * getCacheSize read the same keys from SettingsPrefs.settingsPrefs and map the strings back to
 * enum entries. A missing or unknown value falls back to external storage or 128MB. getSummary
 * joins both choices into one line, and the clear action only clears after the user confirms a
 * dialog.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.SnackbarHelper
import app.ads2.setTitleResource
import dialog.AlertDialogBuilder
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs

/**
 * Fragment for configuring disk cache settings.
 *
 * Provides UI for:
 * - Selecting cache storage location (external or internal)
 * - Selecting maximum cache size (32MB to 512MB)
 * - Clearing the cache
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {

  /**
   * location is the string persisted under "cache_location" and matched in getCacheLocation, so
   * changing it makes values saved earlier fall back to EXTERNAL_STORAGE.
   */
  enum class CacheLocation(val location: String, @param:StringRes val displayNameResId: Int) {
    EXTERNAL_STORAGE("external", R.string.settings_content_cache_external),
    INTERNAL_STORAGE("internal", R.string.settings_content_cache_internal)
  }

  /**
   * displayName is also the persisted value, since it is used for both entries and entryValues.
   * Changing a label changes what is stored and sends older saved values to the MB_128 fallback.
   * Entry order is the order shown in the list.
   */
  enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
    MB_32(32, "32MB"),
    MB_64(64, "64MB"),
    MB_128(128, "128MB"),
    MB_256(256, "256MB"),
    MB_512(512, "512MB")
  }

  companion object {
    fun getCacheLocation(): CacheLocation {
      val locationStr =
        SettingsPrefs.settingsPrefs.getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
      // An unknown stored string, e.g. "sdcard", matches no entry, so find returns null and the
      // elvis picks EXTERNAL_STORAGE.
      return CacheLocation.entries.find { it.location == locationStr } ?: CacheLocation.EXTERNAL_STORAGE
    }

    fun getCacheSize(): CacheSize {
      val sizeStr = SettingsPrefs.settingsPrefs.getString("cache_size", CacheSize.MB_128.displayName)
      // A stored "256MB" maps to MB_256, while a missing key or any string outside the five names
      // gives MB_128.
      return CacheSize.entries.find { it.displayName == sizeStr } ?: CacheSize.MB_128
    }

    /** The cache settings the image download cache is sized by. */
    fun getSettings(): CacheSize = getCacheSize()

    /** Where the response caches are kept. */
    val location: CacheLocation
      get() = getCacheLocation()

    /**
     * With the defaults this yields the external-storage label followed by ", 128MB". The label is
     * resolved through the app context, not a fragment context.
     */
    fun getSummary(): String {
      val location = FlipboardManager.instance.appContext.getString(getCacheLocation().displayNameResId)
      val size = getCacheSize().displayName
      return "$location, $size"
    }

    /**
     * Returns true straight away so the click counts as handled. The cache is cleared only from
     * the positive button, and cancel does nothing besides closing the dialog.
     */
    private fun showClearCacheConfirm(context: Context, preference: Preference): Boolean {
      AlertDialogBuilder(context)
        .setTitleResource(R.string.settings_content_cache_clear_action)
        .setMessage(R.string.settings_content_cache_confirm)
        .setPositiveButton(R.string.ok_button) { _, _ ->
          SnackbarHelper.clearCache()
          AndroidUtils.showShortToastRes(context, R.string.restart_dialog_text)
        }
        .setNegativeButton(R.string.cancel_button, null)
        .show()
      return true
    }
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    // The file name is set before any preference is added, so both lists persist into
    // "flipboard_settings". A setDefaultValue value is written there when the preference is
    // attached and its key is absent.
    preferenceManager.sharedPreferencesName = "flipboard_settings"
    val context = requireContext()
    val screen = preferenceManager.createPreferenceScreen(context)

    // Cache Location Preference
    val locationPref = ListPreference(context).apply {
      key = "cache_location"
      setTitle(R.string.settings_content_cache_location)
      setDialogTitle(R.string.settings_content_cache_location)
      // Labels and values are built from the same enum order, so label i always pairs with stored
      // value i.
      entries = CacheLocation.entries.map { getString(it.displayNameResId) }.toTypedArray()
      entryValues = CacheLocation.entries.map { it.location }.toTypedArray()
      summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
      setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
      isIconSpaceReserved = false
    }
    screen.addPreference(locationPref)

    // Cache Size Preference
    // Default is 128MB
    val sizePref = ListPreference(context).apply {
      key = "cache_size"
      setTitle(R.string.settings_content_cache_maxsize)
      setDialogTitle(R.string.settings_content_cache_maxsize)
      entries = CacheSize.entries.map { it.displayName }.toTypedArray()
      entryValues = CacheSize.entries.map { it.displayName }.toTypedArray()
      summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
      setDefaultValue(CacheSize.MB_128.displayName)
      isIconSpaceReserved = false
    }
    screen.addPreference(sizePref)

    // Clear Cache Action
    val clearCachePref = Preference(context).apply {
      setTitle(R.string.settings_content_cache_clear_action)
      setOnPreferenceClickListener { showClearCacheConfirm(context, it) }
      isIconSpaceReserved = false
    }
    screen.addPreference(clearCachePref)

    preferenceScreen = screen
  }
}
