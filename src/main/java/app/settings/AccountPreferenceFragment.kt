/*
 * Builds an account settings screen out of preferences created in code, not from XML.
 * onCreatePreferences adds up to three categories in a fixed order: account options, then the
 * federation options, which appear only for eligible users, then log out. Most rows use click
 * listeners that open a dialog or activity and return true. Both switches use the same pattern.
 * The click handler reads the state the switch has already toggled to and passes it to a prompt.
 * The prompt's callbacks disable and re-enable the switch, and a cancel callback flips it back.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import dialog.AlertDialogBuilder
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardApp
import flipboard.service.ServiceAccountPrompts
import app.util2.AndroidUtils
import app.ads2.ArticleTextFormatter
import app.ads2.setTitleUpperCase

/**
 * Displays options for managing the user's account.
 */
class AccountPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Each section adds its category to the screen before filling it. The screen is handed to the
     * fragment only after all three sections exist, so they keep this order.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Account section
        addAccountSection(context, preferenceScreen)

        // Federation section
        addFederationSection(context, preferenceScreen)

        // Log out section
        addLogOutSection(context, preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    /**
     * Leaves the screen unchanged for users without apEligible. Otherwise it adds a switch that
     * starts from apEnabled. If the user has a "flipboard" account with a screenname, it also adds
     * a row that copies the formatted handle.
     */
    private fun addFederationSection(context: Context, preferenceScreen: PreferenceScreen) {
        val user = FlipboardApp.getInstance().currentUser
        if (!user.apEligible) {
            return
        }

        val preferenceCategory = FLPreferenceCategory(context).apply {
            setCollapseMargins(true)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(preferenceCategory)

        val federationSwitchPreference = SwitchPreferenceCompat(context).apply {
            isChecked = user.apEnabled
            setTitle(R.string.activity_pub_federation_toggle)
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(federationSwitchPreference)

        // Add copy preference item
        val flipboardEmailAddress = user.getAccount("flipboard")
            ?.screenname?.let { with(ArticleTextFormatter) { it.toCompanyEmail() } } ?: return

        val copyFederatedHandlePreference = Preference(context).apply {
            // The copy row is visible only while federation is on. onFederationToggled keeps this
            // in sync after each prompt.
            isVisible = federationSwitchPreference.isChecked
            setTitle(R.string.federated_username_copy)
            summary = flipboardEmailAddress

            setOnPreferenceClickListener {
                copyFederatedHandle(context, flipboardEmailAddress, it)
            }
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(copyFederatedHandlePreference)

        federationSwitchPreference.setOnPreferenceClickListener {
            onFederationToggled(federationSwitchPreference, context, copyFederatedHandlePreference, it)
        }
    }

    private fun copyFederatedHandle(context: Context, federatedHandle: String, clickedPreference: Preference): Boolean {
        // The clipboard gets "@" followed by the same text shown in the row's summary.
        AndroidUtils.copyToClipboard(context, "@$federatedHandle")
        return true
    }

    private fun onFederationToggled(
        federationSwitchPreference: SwitchPreferenceCompat,
        context: Context,
        copyFederatedHandlePreference: Preference,
        clickedPreference: Preference
    ): Boolean {
        // The switch has already flipped by the time this click listener runs, so this is the new
        // state. It is passed to the dialog, and its inverse is used to undo the change.
        val currentState = federationSwitchPreference.isChecked
        ServiceAccountPrompts.showFederationDialog(
            context,
            currentState,
            { federationSwitchPreference.isEnabled = false },
            {
                // Besides re-enabling the switch, this refreshes the copy row so it follows
                // whatever state the switch ends in.
                federationSwitchPreference.isEnabled = true
                copyFederatedHandlePreference.isVisible = federationSwitchPreference.isChecked
            }
        ) {
            // Re-toggle to original state
            federationSwitchPreference.isChecked = !currentState
        }

        // Returning true marks the click as handled.
        return true
    }

    /**
     * Builds a category with a single log out row. Its click asks for confirmation before doing
     * anything.
     */
    private fun addLogOutSection(context: Context, preferenceScreen: PreferenceScreen) {
        val preferenceCategory = FLPreferenceCategory(context).apply {
            setCollapseMargins(true)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(preferenceCategory)

        val changePasswordPreference = Preference(context).apply {
            setTitle(R.string.log_out)

            setOnPreferenceClickListener { onLogOutClicked(context, this@AccountPreferenceFragment, it) }
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(changePasswordPreference)
    }

    private fun onLogOutClicked(context: Context, fragment: AccountPreferenceFragment, clickedPreference: Preference): Boolean {
        AlertDialogBuilder(context).apply {
            // The title is a format string filled in with the app title string.
            val title = fragment.getString(R.string.confirm_log_out_title_format, fragment.getString(R.string.flipboard_app_title))
            setTitleUpperCase(title)
            setMessage(R.string.confirm_sign_out_msg_flipboard)
            // Only the positive button logs out. The negative button has no listener and just
            // closes the dialog.
            setPositiveButton(R.string.log_out) { _, _ ->
                onLogOutConfirmed(fragment)
            }
            setNegativeButton(R.string.cancel_button, null)
        }.show()

        return true
    }

    private fun onLogOutConfirmed(fragment: AccountPreferenceFragment) {
        // Passes the host activity, which is null if the fragment is no longer attached.
        FlipboardApp.getInstance().logout(fragment.activity)
    }

    /**
     * Builds the account category: change e-mail, update password, edit profile and the private
     * profile switch, added in that order.
     */
    private fun addAccountSection(context: Context, preferenceScreen: PreferenceScreen) {
        val preferenceCategory = FLPreferenceCategory(context).apply {
            setCollapseMargins(true)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(preferenceCategory)

        // Change e-mail
        val changeEmailPreference = Preference(context).apply {
            setTitle(R.string.change_email)

            setOnPreferenceClickListener { onChangeEmailClicked(context, it) }
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(changeEmailPreference)

        // Update password
        val updatePasswordPreference = Preference(context).apply {
            setTitle(R.string.update_password)

            setOnPreferenceClickListener { onUpdatePasswordClicked(context, it) }
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(updatePasswordPreference)

        // Edit profile
        val editProfilePreference = Preference(context).apply {
            setTitle(R.string.edit_profile)

            // This row has no click listener. With an intent set, the preference library starts
            // EditProfileActivity itself when the row is tapped.
            intent = Intent(context, EditProfileActivity::class.java)
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(editProfilePreference)

        // Private profile switch
        val privateProfileSwitchPreference = SwitchPreferenceCompat(context).apply {
            // Starts from the current user's privateProfile flag, read once when the screen is
            // built.
            isChecked = FlipboardApp.getInstance().currentUser.privateProfile
            setTitle(R.string.privacy_settings_switch_title)
            setOnPreferenceClickListener { onPrivacyToggled(this, context, it) }
            isIconSpaceReserved = false
        }
        preferenceCategory.addPreference(privateProfileSwitchPreference)
    }

    private fun onChangeEmailClicked(context: Context, clickedPreference: Preference): Boolean {
        // Opens the sign-in activity with mode 1. onUpdatePasswordClicked uses mode 0.
        GenericActivity.launchSignInActivity(context, 1)
        return true
    }

    private fun onUpdatePasswordClicked(context: Context, clickedPreference: Preference): Boolean {
        GenericActivity.launchSignInActivity(context, 0)
        return true
    }

    /**
     * Works like onFederationToggled but has no companion row. The first callback disables the
     * switch, the second re-enables it, and the trailing one restores the state from before the
     * tap.
     */
    private fun onPrivacyToggled(privacySwitchPreference: SwitchPreferenceCompat, context: Context, clickedPreference: Preference): Boolean {
        val currentState = privacySwitchPreference.isChecked
        ServiceAccountPrompts.showPrivacyDialog(context, currentState,
            {
                privacySwitchPreference.isEnabled = false
            },
            {
                privacySwitchPreference.isEnabled = true
            }) {
            // Re-toggle to original state
            privacySwitchPreference.isChecked = !currentState
        }

        return true
    }

}
