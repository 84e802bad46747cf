/*
 * Hosts the settings screens in one fragment container under a toolbar. The screen to show comes
 * from an integer extra holding a TargetScreen ordinal, which sets both the initial title and the
 * first fragment. Sub-screens opened from preferences go onto the back stack named by their title.
 * For the main screen, a back-stack listener calls updateTitle to keep the toolbar in step. The
 * title survives recreation through the saved-state bundle.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.ads2.LocationHelper
import app.settings.AccountPreferenceFragment
import app.settings.EditionSettingsFragment
import app.settings.MobileDataFragment
import app.settings.PreferenceActivityBackStackListener
import app.settings.PushNotificationsFragment
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Screens travel as ordinals, so reordering these entries changes which screen an existing
     * extra opens.
     */
    enum class TargetScreen {
        Main,
        Account,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions
    }

    /**
     * Assigned in onCreate; onSaveInstanceState and updateTitle both read it and depend on that
     * having happened first.
     */
    private lateinit var toolbar: FLToolbar

    override fun getScreenName(): String {
        return "settings"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to LocationHelper with the "settings" tag, after the default
        // handling has run.
        LocationHelper.onLocationSettingsResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar_background_default)
        toolbar = findViewById<FLToolbar>(R.id.toolbar)
        toolbar.showTitleView()
        onSupportToolbarChanged(toolbar)

        // A missing extra or bundle yields Main's ordinal. An out-of-range value, such as 9, makes
        // getOrNull return null, and null then takes the else branches: the main title and
        // SettingsFragment.
        val targetScreen = TargetScreen.entries.getOrNull(
            intent.extras?.getInt(EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal
        )

        when (targetScreen) {
            TargetScreen.Account -> {
                toolbar.setTitle(R.string.flipboard_account_settings_title)
            }

            TargetScreen.PushNotifications -> {
                toolbar.setTitle(R.string.settings_manage_notifications_title)
            }
            TargetScreen.Widget -> {
                toolbar.setTitle(R.string.widget_settings)
            }
            TargetScreen.ReduceDataUsage -> {
                toolbar.setTitle(R.string.settings_mobile_data)
            }
            TargetScreen.RegionalEditions -> {
                toolbar.setTitle(R.string.settings_content_guide_title)
            }

            else -> {
                toolbar.setTitle(R.string.settings_vc_title)

                // update the title whenever the back stack changes
                supportFragmentManager.addOnBackStackChangedListener(PreferenceActivityBackStackListener(this))
            }
        }

        // add settings fragment
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the fragment manager restores the
            // existing fragment, and the title comes from the bundle instead.
            val transaction = supportFragmentManager.beginTransaction()
            val fragment: PreferenceFragmentCompat = when (targetScreen) {
                TargetScreen.Account -> AccountPreferenceFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.PushNotifications -> PushNotificationsFragment()
                TargetScreen.ReduceDataUsage -> MobileDataFragment()
                TargetScreen.RegionalEditions -> EditionSettingsFragment()
                else -> SettingsFragment()
            }
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
            // The enter event is logged once per fresh launch, not on recreation.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .submit()
        } else {
            // If the key is absent, getCharSequence yields null and that null is passed to
            // setTitle.
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.title)
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Throws if the preference has no fragment class name. That name is instantiated through
        // the fragment factory, and the preference's extras become the fragment's arguments.
        val key = pref.fragment!!
        val factory = supportFragmentManager.fragmentFactory
        val fragment = factory.instantiate(classLoader, key)
        fragment.arguments = pref.extras

        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
            .addToBackStack("${pref.title}")
            .commit()
        // Returning true tells the caller fragment that the navigation has been handled here.
        return true
    }

    override fun onBackPressed() {
        // Pops one sub-screen if there is one; the default back behaviour runs only when the back
        // stack is empty.
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"
        private const val SAVED_STATE_TITLE = "saved_state_title"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun start(context: Context, targetScreen: TargetScreen) {
            val intent = createIntent(context)
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // NEW_TASK lets a caller start this screen from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /** Opens the settings at the given screen (the same as [start]). */
        @JvmStatic
        fun open(context: Context, targetScreen: TargetScreen) = start(context, targetScreen)

        /**
         * Like the other aliases below, this simply delegates to start with the same arguments.
         */
        @JvmStatic
        fun openScreen(context: Context, targetScreen: TargetScreen) = start(context, targetScreen)

        @JvmStatic
        fun launchTargetScreen(context: Context, targetScreen: TargetScreen) = start(context, targetScreen)

        @JvmStatic
        fun launch(context: Context) = start(context)

        @JvmStatic
        fun launch(context: Context, targetScreen: TargetScreen) = start(context, targetScreen)

        // update the title based on the current screen's title
        @JvmStatic
        fun updateTitle(activity: FLPreferenceActivity) {
            // With no entries, the main title is shown. Otherwise the top entry's name is used;
            // for example, after one sub-screen is pushed the count is 1, and entry 0's name (that
            // screen's title) is shown.
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.toolbar.setTitle(R.string.settings_vc_title)
            } else {
                val backStackEntry = activity.supportFragmentManager.getBackStackEntryAt(activity.supportFragmentManager.backStackEntryCount - 1)
                activity.toolbar.setTitle(backStackEntry.name)
            }
        }
    }
}
