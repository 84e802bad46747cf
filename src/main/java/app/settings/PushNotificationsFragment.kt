/*
 * Builds a preference screen of push notification switches from the grouped config, one category
 * per group, and records each toggle in the current user's subscription-state map, which is saved
 * on destroy if any switch was clicked. When the magazine-subscriptions feature check passes, the
 * content group also gets a disabled link row. A coroutine started at construction loads the
 * subscribed magazines once the fragment is created, then enables that row and shows a count.
 * Tapping the row opens MagazineSubscriptionFragment with the list, and that fragment's result
 * trims the cached list and refreshes the row.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.flipboard.data.models.Magazine
import app.magazine.MagazineRepository
import filters.ItemFilter
import flipboard.core.R
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads2.SnackbarHelper

class PushNotificationsFragment : HiltPreferenceFragmentAlt() {

    @Inject
    lateinit var magazineRepository: MagazineRepository

    // The user's own map is edited in place and written back in onDestroy
    private val settingStates: MutableMap<String, Boolean>? =
        FlipboardManager.instance.currentUser.subscriptionStates
    /**
     * Cached magazines: filled by fetchMagazineSubscriptions, trimmed by the fragment-result
     * handler, and read by updateMagazinePreference.
     */
    private val subscribedMagazines = mutableListOf<Magazine>()

    /**
     * Set by any switch click, so an unchanged screen skips the save in onDestroy.
     */
    private var settingsChanged = false

    /**
     * Runs at construction, but the launched block waits in whenCreated, so the injected
     * repository is read only after the fragment reaches CREATED.
     */
    init {
        fetchMagazineSubscriptions()
    }

    private fun addMagazineLinkPreference(context: Context, category: PreferenceCategory) {
        // The row is added still disabled and shows a loading summary; updateMagazinePreference
        // finds it by this key and enables it.
        if (!FeatureSettingsFragment.isVenetiaMagazineSubscriptions()) return

        Preference(context).apply {
            setTitle(R.string.push_notification_settings_magazines_label)
            setSummary(R.string.loading)
            isEnabled = false
            isSelectable = false
            key = "pref_key_magazine_page_link"
        }.also {
            category.addPreference(it)
        }
    }

    private fun fetchMagazineSubscriptions() {
        if (!FeatureSettingsFragment.isVenetiaMagazineSubscriptions()) return

        lifecycleScope.launch {
            whenCreated {
                val magazines = magazineRepository.getSubscribedMagazines()
                // Cleared first, so a null or empty result leaves the cache empty rather than
                // stale.
                subscribedMagazines.clear()
                if (!magazines.isNullOrEmpty()) {
                    subscribedMagazines.addAll(magazines)
                }
                withContext(Dispatchers.Main) { updateMagazinePreference() }
            }
        }
    }

    private fun listenMagazineSubscriptionFragmentResponse() {
        setFragmentResultListener("response_key_subscribed_magazines") { key, bundle ->
            handleMagazineSubscriptionFragmentResponse(key, bundle)
        }
    }

    private fun handleMagazineSubscriptionFragmentResponse(key: String, bundle: Bundle?) {
        if (key == "response_key_subscribed_magazines") {
            // A missing bundle or array gives an empty list of ids.
            val remoteIds = bundle?.getStringArray("response_data_subscribed_magazines").orEmpty()
            // removeIf drops each cached magazine for which the predicate built from the returned
            // ids answers true.
            subscribedMagazines.removeIf(FilterPredicate(ItemFilter(remoteIds.toList())))
            updateMagazinePreference()
        }
    }

    private fun addSettingsGroup(screen: PreferenceScreen, @StringRes titleResId: Int, settings: List<String>?) {
        // Skipping null or empty lists means no empty category header is added.
        if (settings.isNullOrEmpty()) return

        val category = PreferenceCategory(screen.context).apply {
            setTitle(titleResId)
            isSelectable = false
        }

        screen.addPreference(category)
        settings.forEach { setting ->
            SwitchPreferenceCompat(screen.context).apply {
                title = FlipboardManager.instance.resolveCustomString(setting)
                // With no stored state, or no map at all, the switch starts off.
                isChecked = settingStates?.get(setting) ?: false
                setOnPreferenceClickListener {
                    // The switch has already toggled when this listener runs, so isChecked is the
                    // new value.
                    settingStates?.put(setting, isChecked)
                    settingsChanged = true
                    // The event type is the title in lowercase with spaces turned into
                    // underscores, e.g. "Breaking News" becomes "breaking_news".
                    UsageEvent.create(if (isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.push_message)
                        .set(UsageEvent.CommonEventData.type, title.toString().lowercase().replace(" ", "_"))
                        .submit()
                    true
                }
            }.also {
                category.addPreference(it)
            }
        }

        // The magazine row is added only to the content group, after its switches.
        if (titleResId == R.string.push_notification_settings_group_title_content) {
            addMagazineLinkPreference(screen.context, category)
        }
    }

    private fun updateMagazinePreference() {
        // Does nothing if the row was never added, for example when that group had no settings.
        preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")?.apply {
            isEnabled = true
            isSelectable = true

            if (subscribedMagazines.isNotEmpty()) {
                fragment = MagazineSubscriptionFragment::class.java.name
                // The row opens MagazineSubscriptionFragment and passes it the cached magazines as
                // an array, e.g. three magazines also give a summary count of 3.
                extras.putSerializable("extra_data_subscribed_magazines", subscribedMagazines.toTypedArray())
                summary = getString(R.string.push_notification_settings_magazines_summary, subscribedMagazines.size)
            } else {
                summary = getString(R.string.push_notification_settings_magazines_summary, 0)
                // With no magazines, a tap shows a message instead, and returning true marks the
                // click as handled.
                setOnPreferenceClickListener { showNoSubscriptionsMessage(); true }
            }
        }
    }

    private fun showNoSubscriptionsMessage() {
        SnackbarHelper.show(
            view,
            getString(R.string.push_notification_settings_magazines_no_subscriptions_message),
            3000
        )
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            // Without grouped settings in the config, the screen stays empty.
            ConfigSettingStore.getConfig().pushNotificationSettingsGrouped?.let {
                addSettingsGroup(this, R.string.push_notification_settings_group_title_content, it.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
                addSettingsGroup(this, R.string.push_notification_settings_group_title_social, it.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()
        listenMagazineSubscriptionFragmentResponse()
    }

    override fun onDestroy() {
        if (settingsChanged) {
            // The same map that the switches edited is written back.
            FlipboardManager.instance.currentUser.saveSubscriptionStates(settingStates)
        }
        super.onDestroy()
    }

    companion object {
        /** Whether [item] is one of the magazines [filter] picks (FilterPredicate's test). */
        @JvmStatic
        fun testPredicate(filter: ItemFilter, item: Any?): Boolean = filter.matches(item)
    }
}
