/*
 * Builds a join/leave button whose background and label always follow the cached
 * `section.meta.isMember` flag, and sends a click down one of three paths. If account details are
 * pending, it runs the login screen, then rebuilds membership from the user's community groups. A
 * member gets a confirmation dialog that calls `leaveCommunity`. Anyone else gets the join sheet.
 * The section's meta is shared state: this class writes `isMember`, and while attached it redraws
 * on `Saved` events for the same remote section, so other views of that section stay in step.
 */
package community

import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserSession2
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.schedulers.Schedulers
import rx.DisposableObserver
import rxutil.disposedBy
import rxutil.disposedByView
import app.ads2.SignInManager
import app.util2.AndroidUtils
import app.util.StringFormatter
import app.util.observeOnMainThread

/** Join/leave button for a community group section. Its appearance follows the
 * section's membership state, refreshed from the section event bus while attached. */
class CommunityJoinButton(
    private val activity: FlipboardActivity,
    section: Section,
    private val navFrom: String,
) {

    /**
     * Inflated with a null parent, so the caller must add `button` to its own container.
     */
    val button: TextView =
        LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView

    init {
        // The first state comes from the cached meta, before any event arrives.
        updateButtonState(section.meta.isMember)
        button.setOnClickListener { handleButtonClick(section) }
        button.addOnAttachStateChangeListener(object : android.view.View.OnAttachStateChangeListener {
            public override fun onViewAttachedToWindow(v: android.view.View) {
                // A new subscription is made on each attach. The detach callback below is empty,
                // so ending it rests on `disposedByView(button)`.
                Section
                        .getSectionEvents()
                        .events()
                        .disposedByView(button)
                    .observeOnMainThread()
                    .filter {
                        // Matches on the remote section rather than on object identity, so a
                        // `Saved` posted with a different `Section` instance for the same group
                        // still refreshes this button. All other event types are dropped.
                        it is Section.SectionEvent.Saved && it.section.isSameRemoteSection(section)
                    }
                    .doOnNext {
                        // Reads this button's own `section.meta`, not the event's section, so the
                        // flag must already have been written before the event is posted.
                        updateButtonState(section.meta.isMember)
                    }
                    .subscribe(DisposableObserver())
            }

            public override fun onViewDetachedFromWindow(v: android.view.View) {
            }
        })
    }

    private fun handleButtonClick(section: Section) {
        // Pending account details take priority over membership, so a user who is not yet signed
        // in always goes through login before join or leave.
        if (SignInManager.hasPendingAccountDetails) {
            // Sign in first, then refresh the membership state from the user's communities
            AccountLoginActivity.launcher.startForResult(
                activity = activity,
                navFrom = "group",
                showSkipButton = false,
                requestCode = 1337,
            ) { accountResult ->
                if (accountResult.isSignUpOrLoginCompleted) {
                    // Membership is true when any returned group's `magazineTarget` equals the
                    // section's `magazineTarget`. When that is null, it is compared with
                    // `joinTarget` instead, because `?:` binds tighter than `==`. For example,
                    // with `magazineTarget` null and `joinTarget` "g1", a group whose target is
                    // "g1" makes the user a member. An empty list gives false.
                    FlipboardManager.instance.accountService.getUserCommunityGroups2()
                        .observeOnMainThread()
                        .doOnNext {
                            section.meta.isMember = it.any {
                                val joinTarget = it.magazineTarget

                                joinTarget == section.meta.magazineTarget ?: section.meta.joinTarget
                            }
                            updateButtonState(section.meta.isMember)
                            // the header may have been bound anew while the login screen was up: its button follows this
                            Section.getSectionEvents().post(Section.SectionEvent.Saved(section))
                        }
                        .subscribe(DisposableObserver())
                }
            }
        } else if (section.meta.isMember) {
            showLeaveDialog(section)
        } else {
            openJoinFlow(section)
        }
    }

    private fun openJoinFlow(section: Section) {
        GroupJoinPrompt.showJoinSheet(activity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        // The localized message is filled in with the section title.
        val message = StringFormatter.format(
            activity.resources.getString(R.string.community_group_leave_dialog_message),
            section.title,
        )
        val leaveDialog = AlertDialogFragment()
        leaveDialog.setTitleResId(R.string.community_group_leave_group_dialog_title)
        leaveDialog.setMessage(message)
        leaveDialog.setNegativeButtonResId(R.string.cancel_button)
        leaveDialog.setPositiveButtonResId(R.string.community_group_confirm_leave)
        leaveDialog.setDialogCallback(object : DialogCallback() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_leave")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }.submit()

                    // Holds 0 until `onNext` sets 1. `doFinally` reads it, so the outcome event
                    // logs 0 on error or on disposal before any emission.
                    val success = Ref.IntRef()
                    // The request runs on the io scheduler, and results are handled on the main
                    // thread below.
                    val leaveObservable = FlipboardManager.instance.accountService.api
                        .leaveCommunity(section.meta.joinTarget)
                        .subscribeOn(Schedulers.io())

                    // Tied to the activity's lifetime, so a leave still in flight is dropped if
                    // the activity goes away.
                    leaveObservable.disposedBy(activity)
                        .observeOnMainThread()
                        .doOnNext {
                            success.element = 1
                            // Local state changes only after the server accepts. The user session
                            // is then notified through `UserSession.sectionEvents`.
                            section.meta.isMember = false
                            updateButtonState(false)
                            UserSession.sectionEvents.post(
                                UserSession2(FlipboardManager.instance.currentUser)
                            )
                        }
                        .doOnError {
                            // On failure `isMember` is untouched, so the button keeps its joined
                            // look.
                            AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
                        }
                        .doFinally {
                            logLeaveEvent(section, success)
                        }
                        .subscribe(DisposableObserver())
                }

                override fun onNegativeButtonClicked(dialog: DialogFragment?) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_cancel")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }.submit()
                }
            })
        // The display event is logged right after the dialog is shown, separately from the tap
        // events in the callback.
        leaveDialog.showDialog(activity, "leave_community_group")

        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * Records the leave outcome with `success` as 1 or 0, together with the section's usage type
     * and `navFrom`.
     */
    private fun logLeaveEvent(section: Section, success: Ref.IntRef) {
        UsageEvent.create(
            UsageEvent.EventAction.leave_group,
            UsageEvent.EventCategory.social,
            ).apply {
                set(UsageEvent.CommonEventData.type, section.usageType())
                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                set(UsageEvent.CommonEventData.success, success.element)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }
            .submit()
    }

    /**
     * This is the one place the button's look is set, and background and label are chosen from the
     * same flag so they cannot disagree.
     */
    private fun updateButtonState(isMember: Boolean) {
        val drawable = if (isMember) {
            R.drawable.community_join_button_background_joined
        } else {
            R.drawable.community_join_button_background_join
        }
        button.setBackgroundResource(drawable)

        val titleId = if (isMember) {
            R.string.community_group_joined_button_text
        } else {
            R.string.community_group_join_button_text
        }
        button.setText(activity.resources.getString(titleId))
    }
}
