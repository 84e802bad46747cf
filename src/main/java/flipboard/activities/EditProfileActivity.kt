/*
 * Lets the signed-in user edit their profile name, username, bio, avatar and private setting,
 * checking the input as it is typed and sending the changes to the server. onCreate fills the
 * fields from the "flipboard" account. It hooks the text watchers and the username input's state
 * callback to updateSaveButtonState, which enables saving only when the name, bio and username
 * checks all pass. Saving trims the fields, shows a progress dialog and subscribes to
 * updateUserProfile. On success the cached account is updated and the screen closes; on failure a
 * toast shows a network or general message.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialog
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindInteger
import flipboard.gui.bindView
import flipboard.service.FlipboardApp
import flipboard.service.ServiceAccountPrompts
import flipboard.service.ConfigSettingStore
import rx.DisposableUtils
import app.ads2.IntentLauncher
import app.util.observeOnMainThread
import app.util2.AndroidUtils

class EditProfileActivity : FlipboardActivity() {

    private val nameEditText by bindView<EditText>(R.id.edit_profile_name_edit_text)
    private val usernameEditText by bindView<EditText>(R.id.edit_profile_username_edit_text)
    private val bioEditText by bindView<EditText>(R.id.edit_profile_bio_edit_text)
    private val nameTextInput by bindView<TextInputLayout>(R.id.edit_profile_name_text_input)
    private val usernameTextInput by bindView<UsernameTextInput>(R.id.edit_profile_username_text_input)
    private val bioTextInput by bindView<TextInputLayout>(R.id.edit_profile_bio_text_input)
    private val privateToggleContainer by bindView<View>(R.id.edit_profile_toggle_private_container)
    private val privateToggleSwitch by bindView<CompoundButton>(R.id.edit_profile_toggle_private)
    private val actionBarButton by bindView<TextView>(R.id.edit_profile_save_button)
    private lateinit var avatarChooserComponent: AvatarPicker

    /**
     * Both limits come from integer resources and are compared against the untrimmed text length,
     * so surrounding spaces count toward them.
     */
    private val fullNameMaxLength by bindInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength by bindInteger(R.integer.user_bio_max_length)

    override fun getScreenName(): String? {
        return "account_update"
    }

    /**
     * Sets or clears the error on the bio layout as a side effect, and an empty bio is accepted.
     * Example: with a limit of 160, a 161-character bio shows the too-long error and returns
     * false, while exactly 160 clears the error.
     */
    private fun validateBio(): Boolean {
        var isValid = true
        if (bioEditText.text.length > bioMaxLength) {
            bioTextInput.error = getString(R.string.fl_account_reason_too_long)
            isValid = false
        } else {
            bioTextInput.error = null
        }
        return isValid
    }

    /**
     * An empty name and an over-long name each set a different error. Example: length 0 gives the
     * required error, and a length equal to fullNameMaxLength passes.
     */
    private fun validateName(): Boolean {
        var isValid = true
        val length = nameEditText.text.length
        if (length == 0) {
            nameTextInput.error = getString(R.string.fl_account_reason_required)
            isValid = false
        } else if (length > fullNameMaxLength) {
            nameTextInput.error = getString(R.string.fl_account_reason_too_long)
            isValid = false
        } else {
            nameTextInput.error = null
        }
        return isValid
    }

    fun updateSaveButtonState() {
        // The && short-circuits, so when the name fails, validateBio is skipped and any earlier
        // bio error text stays on screen. Username validity comes from UsernameTextInput's own
        // state.
        val isValid: Boolean = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = isValid
        actionBarButton.setTextColor(
            if (isValid)
                AndroidUtils.resolveThemeColor(this, R.attr.textPrimary)
            else
                AndroidUtils
                    .getColorById(this, R.color.text_lightgray)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before the layout is set if the base class is already finishing, so no bound view
        // is touched.
        if (isFinishing) return

        setContentView(R.layout.edit_profile)
        privateToggleSwitch.setOnCheckedChangeListener { button, checked ->
            onPrivateToggleChanged(button, checked)
        }
        actionBarButton.setOnClickListener { onSaveClicked(it) }
        // Tapping anywhere on the row flips the switch, and that change then goes through
        // onPrivateToggleChanged like a direct tap on the switch.
        privateToggleContainer.setOnClickListener { onPrivateToggleClicked(it) }

        // With no "flipboard" account there is nothing to edit, so the screen closes.
        // avatarChooserComponent is assigned only after this check.
        val account = FlipboardApp.instance.currentUser.getAccount("flipboard")
        if (account == null) {
            finish()
            return
        }
        val updateAvatarText = findViewById<TextView>(R.id.edit_profile_avatar_subtitle)
        updateAvatarText.paint?.isUnderlineText = true

        val avatarImageView = findViewById<ImageView>(R.id.edit_profile_avatar)
        avatarChooserComponent = AvatarPicker(this, avatarImageView, updateAvatarText)

        // The text is set before the watcher is added, so filling in the initial value does not
        // trigger updateSaveButtonState.
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(account.screenname)
        usernameTextInput.onStateChanged = { updateSaveButtonState() }

        bioEditText.setText(account.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        privateToggleSwitch.isChecked = FlipboardApp.instance.currentUser.isPrivate

        findViewById<View>(R.id.edit_profile_more).setOnClickListener { onMoreClicked(it) }
    }

    /**
     * The dialog callbacks disable both the row and the switch while the update runs, then enable
     * them again. On cancel the switch is flipped back to its previous state.
     */
    private fun onPrivateToggleChanged(button: CompoundButton, checked: Boolean) {
        ServiceAccountPrompts.showPrivacyDialog(
            this, checked,
            onUpdateBegin = {
                privateToggleContainer.isEnabled = false
                privateToggleSwitch.isEnabled = false
            },
            onUpdateEnd = {
                privateToggleContainer.isEnabled = true
                privateToggleSwitch.isEnabled = true
            },
            onUpdateCancel = {
                privateToggleSwitch.toggle()
            }
        )
    }

    private fun onSaveClicked(view: View) {
        saveProfile()
    }

    private fun onPrivateToggleClicked(view: View) {
        privateToggleSwitch.toggle()
    }

    private fun onMoreClicked(view: View) {
        IntentLauncher.openUrl(
            this,
            null,
            FlipboardApp.instance.rewriteUrl(ConfigSettingStore.config.accountHelpURLString),
            "profile"
        )
    }

    private fun saveProfile() {
        // Returns without saving while hasTouchActive reports true.
        if (FlipboardApp.instance.hasTouchActive()) {
            return
        }
        // The trimmed values sent here are the same ones later written to the cached account. The
        // avatar may be null.
        val fullName = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.avatarUrl
        val dialog = ProgressDialog(this, R.string.updating_account)
        dialog.setOnCancelListener { onProgressCancelled(it) }
        showDialogSafely(dialog)
        // disposableOf ties the subscription to this activity. Results are observed on the main
        // thread, so the callbacks can safely update the dialog and views.
        DisposableUtils.disposableOf(
            FlipboardApp.instance.updateUserProfile(fullName, avatar, bio, username)
                .observeOnMainThread()
                .doOnComplete { applyProfileUpdate(dialog, username, fullName, bio, avatar) }
                .doOnError { onError(dialog) },
            this
        ).subscribe()
    }

    private fun onError(dialog: ProgressDialog) {
        dismissDialogSafely(dialog)

        // Picks the offline message when there is no connection, otherwise the general
        // update-failed title.
        val errorText =
            if (!FlipboardApp.instance.networkManager.isConnected())
                getString(R.string.network_not_available)
            else
                getString(R.string.updateaccount_failed_title)

        AndroidUtils.showShortToast(this@EditProfileActivity, errorText)
    }

    /**
     * Cancelling only dismisses the dialog. The request keeps running, so it can still update the
     * account and close the screen later.
     */
    private fun onProgressCancelled(dialogInterface: DialogInterface) {
        dismissDialogSafely(dialogInterface)
    }

    private fun applyProfileUpdate(
        dialog: ProgressDialog,
        username: String,
        fullName: String,
        bio: String,
        avatar: String?
    ) {
        // Copies the values the server accepted into the cached account. If the account is gone,
        // the copy is skipped but the screen still closes.
        FlipboardApp.instance.currentUser.getAccount("flipboard")?.apply {
            screenname = username
            name = fullName
            userService.description = bio
            profileImageUrl = avatar
        }
        dismissDialogSafely(dialog)
        finish()
        onBackPressedHook()
    }
}
