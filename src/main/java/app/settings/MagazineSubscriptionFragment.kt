/*
 * Lists the subscribed magazines passed in the fragment arguments as switches that all start on.
 * It records which ones the user turns off. When the fragment stops, it returns the recorded ids
 * to the caller as a fragment result. If any were turned off, it also asks the repository to
 * disable notifications for them. With no magazines, it builds no list and shows a snackbar
 * instead.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.flipboard.data.models.Magazine
import flipboard.core.R
import kotlinx.coroutines.launch
import app.magazine.MagazineRepository
import app.ads2.SnackbarHelper

class MagazineSubscriptionFragment : HiltPreferenceFragment() {
    lateinit var magazineRepository: MagazineRepository

    /**
     * Set in onCreatePreferences, which runs before onCreateView reads it to decide on the
     * snackbar.
     */
    private var showsEmptyMessage = false
    /**
     * Adds and removes alternate for each magazine, so an id appears at most once. For example,
     * off, on, off leaves one entry.
     */
    private val unsubscribedMagazineIds = mutableListOf<String>()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // A missing argument, or a value that is not an Array<Magazine>, becomes an empty array
        // and leads to the empty message.
        val magazines = arguments?.get(EXTRA_DATA_SUBSCRIBED_MAGAZINES) as? Array<Magazine> ?: arrayOf()

        if (magazines.isEmpty()) {
            // Returns before setPreferenceScreen, so no list is attached.
            showsEmptyMessage = true
            return
        }

        // sort by magazine name
        magazines.sortBy { it.title }

        for (magazine in magazines) {
            SwitchPreferenceCompat(context).apply {
                title = magazine.title
                isChecked = true
                isIconSpaceReserved = false
            }.also { preference ->
                preference.setOnPreferenceChangeListener { _, newValue -> onMagazineToggled(magazine, preference, newValue) }
                preferenceScreen.addPreference(preference)
            }
        }

        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        if (showsEmptyMessage) {
            // Posted so the snackbar is shown after the root view is attached, and it stays up for
            // 5000 ms.
            rootView.post {
                SnackbarHelper.showSnackbar(rootView, getString(R.string.push_notification_settings_magazines_no_subscriptions_message), 5000)
            }
        }
        return rootView
    }

    override fun onStop() {
        val resultBundle = Bundle()
        // The result is sent on every stop, including with an empty array.
        resultBundle.putStringArray(RESPONSE_DATA_SUBSCRIBED_MAGAZINES, unsubscribedMagazineIds.toTypedArray())
        setFragmentResult(RESPONSE_KEY_SUBSCRIBED_MAGAZINES, resultBundle)

        if (unsubscribedMagazineIds.isNotEmpty()) {
            // Uses the activity's scope so the update can keep running after this fragment stops.
            // Nothing is launched if the fragment is detached.
            activity?.lifecycleScope?.launch {
                magazineRepository.setMagazineNotificationStatus(notificationsEnabled = false, remoteSectionIds = unsubscribedMagazineIds)
            }
        }

        super.onStop()
    }

    private fun onMagazineToggled(magazine: Magazine, preference: Preference, newValue: Any?): Boolean {
        if (newValue == false) {
            unsubscribedMagazineIds.add(magazine.remoteid)
        } else {
            unsubscribedMagazineIds.remove(magazine.remoteid)
        }
        // Returning true accepts the change, so the switch shows the new value.
        return true
    }

    companion object {
        const val EXTRA_DATA_SUBSCRIBED_MAGAZINES = "extra_data_subscribed_magazines"
        const val RESPONSE_KEY_SUBSCRIBED_MAGAZINES = "response_key_subscribed_magazines"
        const val RESPONSE_DATA_SUBSCRIBED_MAGAZINES = "response_data_subscribed_magazines"
    }
}
