/*
 * Builds a widget settings screen in code with two parts. The first is an entry that asks the
 * launcher to pin the medium widget, offered only on Android O and later when the platform
 * supports pinning. The pin entry logs a usage event and hands the system a broadcast
 * PendingIntent aimed at FlipboardWidgetPinBroadcastReceiver as the success callback. The second
 * part is a radio list of update intervals that reads and writes
 * FlipboardWidgetManager.updateInterval directly and seeds it to NEVER when nothing is stored. It
 * keeps one radio checked by tracking the last one selected.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.util.PendingIntentFlags
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetManager.Companion.WidgetUpdateInterval
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    private fun addPinWidgetCategory(context: Context, screen: PreferenceScreen) {
        // requestPinAppWidget and isRequestPinAppWidgetSupported exist only from API 26, so older
        // devices get no pin category at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        FLPreferenceCategory(context).apply {
            setCollapseMargins(true)

            isIconSpaceReserved = false

            screen.addPreference(this)

            val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)

            // The category is already attached at this point. When the manager is missing or
            // pinning is unsupported, it stays on the screen with no entries.
            if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported) {
                Preference(context).apply {
                    this.setTitle(R.string.add_widget_to_home)
                    setOnPreferenceClickListener { clicked ->

                        UsageEvent.create(
                            UsageEvent.EventAction.enter,
                            UsageEvent.EventCategory.general
                        ).apply {
                            set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.pin_widget_to_home
                            )
                        }.submit()

                        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated taps reuse one
                        // PendingIntent. The platform sends it only once the widget has been
                        // pinned.
                        val successCallback = PendingIntent.getBroadcast(
                            context,
                            0,
                            Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
                            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
                        )

                        // Passing null for the options gives the new widget no extra configuration
                        // bundle.
                        appWidgetManager.requestPinAppWidget(
                            ComponentName(context, FlipboardWidgetMedium::class.java),
                            null,
                            successCallback
                        )

                        true
                    }

                    isIconSpaceReserved = false
                }.also(::addPreference)
            }
        }
    }

    private fun addWidgetUpdateFrequencyCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            setTitle(R.string.widget_update_frequency)

            isIconSpaceReserved = false

            screen.addPreference(this)

            val settings = FlipboardWidgetManager

            // Without a stored interval, the widget defaults to never updating
            if (!settings.prefs.contains("pref_key_widget_update_interval_millis")) {
                settings.updateInterval = WidgetUpdateInterval.NEVER
            }

            // Holds the radio currently shown as checked. Every click listener in the loop
            // captures this one variable, so all radios share it.
            var currentCheckedPreference: CheckBoxPreference? = null

            for (updateInterval in WidgetUpdateInterval.entries) {
                RadioButtonPreference(context).apply {
                    this.setTitle(updateInterval.displayNameResId)

                    // Comparing with the stored interval marks the matching radio as checked. The
                    // seed above makes sure a stored value exists to match.
                    isChecked = settings.updateInterval == updateInterval

                    if (isChecked) {
                        currentCheckedPreference = this
                    }

                    // On a tap of a different radio, this listener unchecks the previous one and
                    // makes the tapped one current. Tapping "hourly" after "never", for example,
                    // clears "never" and stores hourly.
                    setOnPreferenceClickListener { clicked ->
                        if (currentCheckedPreference != this) {
                            currentCheckedPreference?.isChecked = false
                            currentCheckedPreference = this
                        }

                        FlipboardWidgetManager.updateInterval = updateInterval

                        true
                    }

                    isIconSpaceReserved = false
                }.also(::addPreference)
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()

        val screen = preferenceManager.createPreferenceScreen(context)

        addPinWidgetCategory(context, screen)
        addWidgetUpdateFrequencyCategory(context, screen)

        // No dependencies are declared on this screen, so it can be assigned after both categories
        // are built.
        preferenceScreen = screen
    }
}
