/*
 * Builds a profile-completion form shown when joining a community group: name and bio fields
 * prefilled from the "flipboard" account, plus an avatar picker. The join button is enabled only
 * when both texts are non-blank and an avatar URL exists, and this is rechecked on every text
 * change and from the picker's callback. Submitting saves the profile through `updateUserProfile`.
 * Only after that emits does it copy the values into the local account and call `joinCommunity`,
 * invoking `joinSuccess` when the join emits. A profile failure stops the chain before any join
 * request.
 */
package community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.schedulers.Schedulers
import rx.DisposableObserver
import rxutil.disposedBy
import app.util2.AndroidUtils
import app.util.StringFormatter
import app.util.observeOnMainThread
import validation.Validator

/**
 * `navFrom` is not stored as a property. The click listener passes it on to `submitJoin`.
 */
class JoinGroupProfileView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit,
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView = view.findViewById<TextView>(R.id.community_group_join_title)
    private val descriptionView = view.findViewById<TextView>(R.id.community_group_join_description)
    private val avatarView = view.findViewById<ImageView>(R.id.community_group_join_avatar)
    private val fullNameField = view.findViewById<FLEditText>(R.id.community_group_join_full_name)
    private val bioField = view.findViewById<FLEditText>(R.id.community_group_join_bio)
    private val joinButton = view.findViewById<IconButton>(R.id.community_group_join_button)
    /**
     * The lambda handed to the picker re-runs the enable check, which reads
     * `avatarController.avatarUrl`.
     */
    private var avatarController = AvatarPicker(activity, avatarView) { updateJoinButtonState() }
    /**
     * The limits are compared with trimmed lengths in the validators below.
     */
    private val maxNameLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val maxBioLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        titleView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_title),
            section.title,
        )
        descriptionView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_description),
            section.title,
        )
        // One watcher is shared by both fields, and either edit re-evaluates the whole form.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButtonState()
            }
        }

        // If no such account exists, both fields receive null text.
        val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")

        fullNameField.setText(account?.name)
        fullNameField.addTextChangedListener(textWatcher)
        // Emptiness is judged from the trimmed text, and the `isEmpty` argument is ignored, so
        // whitespace-only input fails as required. With `maxNameLength` 50, a name of 51
        // characters after trimming fails as too long, while "  Ann  " passes as 3.
        fullNameField.addValidator(object : Validator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                val empty = charSequence.trim().isEmpty()
                return if (empty) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (charSequence.trim().length > maxNameLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })
        bioField.setText(account?.userService?.description)
        bioField.addTextChangedListener(textWatcher)
        // Same rules as the name, bounded by `maxBioLength`.
        bioField.addValidator(object : Validator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                val empty = charSequence.trim().isEmpty()
                return if (empty) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (charSequence.trim().length > maxBioLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })
        // Each `setText` above ran before its own field's watcher was attached, so the prefilled
        // state has to be evaluated explicitly here.
        updateJoinButtonState()
        joinButton.setOnClickListener {
            submitJoin(navFrom)
        }
    }

    private fun submitJoin(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without the account, it returns before the loading state is shown, so the click does
        // nothing.
        val account = flipboardManager.currentUser.findAccountByService("flipboard") ?: return
        // Trimmed values are sent and later stored locally. A null field text yields null.
        val name = fullNameField.text?.trim()?.toString()
        val bio = bioField.text?.trim()?.toString()
        val avatarUrl = avatarController.avatarUrl

        // Loading is cleared either in the join's `doFinally` or in the profile error handler
        // below.
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))

        flipboardManager.updateUserProfile(name, avatarUrl, bio, account.screenname)
            .observeOnMainThread()
            .disposedBy(activity)
            .doOnNext {
                val event = UsageEvent.create(
                    UsageEvent.EventAction.click,
                    UsageEvent.EventCategory.general,
                    ).apply {
                        set(UsageEvent.CommonEventData.type, section.usageType())
                        set(UsageEvent.CommonEventData.method, "save_profile")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
                    }
                event.submit()

                // The local account is changed only after the server accepted the profile.
                account.name = name
                account.userService?.description = bio
                account.profileImageUrl = avatarUrl

                // Stays 0 unless the join emits, so the `join_group` event logs 0 on error or
                // disposal.
                val success = Ref.IntRef()
                val updateObservable = flipboardManager.accountService.api
                    .joinCommunity(section.meta.joinTarget)
                    .subscribeOn(Schedulers.io())

                updateObservable.disposedBy(activity)
                    .observeOnMainThread()
                    .doOnNext {
                        // Runs on the main thread, before the success flag is set.
                        joinSuccess()
                        success.element = 1
                    }
                    .doOnError {
                        AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
                    }
                    .doFinally {
                        // Because it sits in `doFinally`, this runs on success, error or disposal,
                        // and the `join_group` event is logged every time the join request ends.
                        joinButton.hideLoading()
                        UsageEvent.create(
                            UsageEvent.EventAction.join_group,
                            UsageEvent.EventCategory.social,
                            ).apply {
                                set(UsageEvent.CommonEventData.type, section.usageType())
                                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                set(UsageEvent.CommonEventData.success, success.element)
                                set(UsageEvent.CommonEventData.nav_from, navFrom)
                            }
                            .submit()
                    }
                    .subscribe(DisposableObserver())
            }
            .doOnError {
                // On this path no join request is made and no `join_group` event is logged.
                joinButton.hideLoading()
                AndroidUtils.showShortToastRes(activity, R.string.updateaccount_failed_title)
            }
            .subscribe(DisposableObserver())
    }

    /**
     * Length limits are not checked here, so an over-long field still enables the button. Only the
     * validators report that.
     */
    private fun updateJoinButtonState() {
        val fullNameText = fullNameField.text
        val bioText = bioField.text
        val isComplete =
            fullNameText != null &&
                !fullNameText.isBlank() &&
                bioText != null &&
                !bioText.isBlank() &&
                avatarController.avatarUrl != null
        val textColor = if (isComplete) R.color.white else R.color.white_30
        joinButton.setTextColor(AndroidUtils.getColorById(activity, textColor))
        joinButton.setEnabled(isComplete)
    }
}
