/*
 * Decides, when isBoxerBuild is true, whether to add a home screen shortcut and enable an app
 * drawer alias that open LaunchActivity. It does this only while no enabled "flipboard.app"
 * package is found and the stored user preference allows it. refreshLauncherIcon is the entry
 * point: it reads two stored boolean preferences and the remote config, calls
 * installLauncherShortcut, then sets the alias component state. The hasInstalledShortcut
 * preference makes the shortcut broadcast a one-time action. Exceptions during refresh are logged
 * rather than thrown.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardApp
import flipboard.service.SettingsPrefs
import app.ads2.CrashlyticsLogger
import app.util2.PreferenceDelegates

/**
 * Manages the home screen shortcut and the launcher alias icon.
 */
object LauncherIconManager {

    /**
     * Persisted flag. Once it is true, installLauncherShortcut never sends the broadcast again,
     * even if the user removes the shortcut.
     */
    private var hasInstalledShortcut by PreferenceDelegates.booleanPref(SettingsPrefs.getSettingsPrefs(), "hasInstalledShortcut", false)
    /**
     * Defaults to true, so refreshLauncherIcon acts unless this preference has been stored as
     * false.
     */
    private var userWantsFlipboardIcon by PreferenceDelegates.booleanPref(SettingsPrefs.getSettingsPrefs(), "userWantsFlipboardIcon", true)

    // Install shortcut on home screen
    private fun installLauncherShortcut(context: Context) {
        // Because isFlipboardAppInstalled returns true when its check throws, a failed check also
        // skips the shortcut.
        if (!isFlipboardAppInstalled(context) && !hasInstalledShortcut) {

            val briefingConfig = ConfigSettingStore.getConfig()
            if (briefingConfig.installFlipboardShortcutFromBriefing) {

                val shortcutIntent = Intent(context, LaunchActivity::class.java)
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) // 0x200000
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // 0x4000000
                shortcutIntent.putExtra("from_custom_shortcut", true)
                val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.flipboard_app_title))
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                        context,
                        R.mipmap.fl_app_icon))
                context.sendBroadcast(intent)
                // Set right after sending, without any reply from the launcher, so a launcher that
                // ignores the broadcast still stops later attempts.
                hasInstalledShortcut = true
            }
        }
    }

    // Enable or disable launcher icon
    @JvmStatic
    fun refreshLauncherIcon() {
        try {
            if (FlipboardApp.instance.isBoxerBuild) {
                if (userWantsFlipboardIcon) {
                    val context = FlipboardApp.instance.appContext
                    // On first launch neither the shortcut is sent nor the alias enabled; both
                    // wait for a later refresh.
                    if (!FlipboardApp.instance.isFirstLaunch) {
                        installLauncherShortcut(context)
                    }
                    // ENABLED needs all three conditions. Otherwise DEFAULT returns the alias to
                    // its manifest state, so if the package appears later, the next refresh
                    // reverts the alias.
                    val isAliasEnabled = if (!isFlipboardAppInstalled(context)
                            && !FlipboardApp.instance.isFirstLaunch
                            && ConfigSettingStore.getConfig().enableFlipboardIconInAppDrawerFromBriefing) {
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    } else {
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    }

                    val launchActivityAlias = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    context.packageManager.setComponentEnabledSetting(launchActivityAlias, isAliasEnabled, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (e: Exception) {
            CrashlyticsLogger.logException(e)
        }
    }

    fun isFlipboardAppInstalled(context: Context): Boolean {
        var isInstalled = false

        try {
            val packageManager = context.packageManager
            // Scans every installed application and matches only an enabled entry whose package
            // name is exactly "flipboard.app"; a disabled install counts as absent.
            val applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (applicationInfo in applicationInfoList) {
                if (applicationInfo.enabled && "flipboard.app" == applicationInfo.packageName) {
                    isInstalled = true
                    break
                }
            }
        } catch (e: Exception) {
            FlipLog.d("Could not check flipboardAppIsInstalled()", e)
            // Assume installed when the check fails
            isInstalled = true
        }
        return isInstalled
    }
}
