/*
 * Runs first-launch setup. startFirstLaunch checks the network, shows progress, marks the user
 * fresh and schedules applyFirstRunSections. That step merges the first-run and config default
 * sections, adds the ones the user lacks, and has refreshFeed fetch the home section plus two user
 * sections with a SectionObserver. When a fetched section finishes with items, the observer
 * replaces the calling activity with the table of contents. An empty finish shows a failure dialog
 * instead.
 */
package app.ads2

import android.content.DialogInterface
import android.content.Intent
import app.util.SectionListener
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.login.OnboardingController
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.core.R
import dialogs.AlertDialogFragment
import dialog.AlertDialogBuilder

object FirstLaunchManager {
    private var pending: Boolean = false
    private var suppressPrompt: Boolean = false

    /**
     * Applies sections from the FirstRunSections config into the user's section list.
     */
    private fun applyFirstRunSections(activity: FlipboardActivity, config: ConfigFirstLaunch?, firstRunSections: Set<FirstRunSection>) {
        // Cleared on each apply so the one-time block in SectionObserver can run again for this
        // attempt.
        suppressPrompt = false

        val sectionList: MutableList<FirstRunSection> = ArrayList(firstRunSections)
        // Signed-out users get TopicPickerDefaultSections when present, everyone else DefaultSections
        val sectionsToAddSecond: List<FirstRunSection> = if (!FlipboardApp.getInstance().isLoggedIn() && (config?.TopicPickerDefaultSections != null)) {
            config.TopicPickerDefaultSections
        } else {
            config?.DefaultSections ?: emptyList()
        }
        // Defaults the user already has are inserted from index 2 onward, or at the end when the
        // list is shorter; the rest are appended. Example: first-run [A, B, C] with owned defaults
        // X, Y gives [A, B, X, Y, C].
        var offset = 2
        for (section in sectionsToAddSecond) {
            if (FlipboardApp.getInstance().hasSection(section.remoteid)) {
                sectionList.add(if (offset <= sectionList.size) offset else sectionList.size, section)
                offset++
                continue
            }
            sectionList.add(section)
        }

        // Drop sections the user already has
        val finalSectionList = sectionList
                .filter { !FlipboardApp.getInstance().hasSection(it.remoteid) }
        val sections = finalSectionList.map { section -> Section(section, section.title) }
        // lastSection is true only for the final section; an empty list adds nothing.
        for ((i, section) in sections.withIndex()) {
            val lastSection = i == sections.size - 1
            FlipboardApp.getInstance().getCurrentUser().addSection(section, true, lastSection, "firstlaunch", null, null)
        }

        // Refresh feed
        val addedSections = FlipboardApp.getInstance().getCurrentUser().sections
        // Passes every section of the current user after the adds, not only the new ones.
        refreshFeed(activity, addedSections)
    }

    private fun refreshFeed(activity: FlipboardActivity, addedSections: MutableList<Section>) {
        for (section in addedSections) {
            section.setForceTocRefresh(true)
        }

        val currentUser = FlipboardApp.getInstance().getCurrentUser()
        currentUser.updateSections()

        // Holds the home section plus at most the first two user sections. With five sections that
        // is three entries; with one it is two.
        val sectionList = ArrayList<Section>(3).apply {
            add(currentUser.getHomeSection())
            addAll(addedSections.take(2.coerceAtLeast(0)))
        }

        FeedUpdater.refreshSections(sectionList, true, false, -1, addedSections.map { it.remoteId }, emptyMap(), SectionObserver(activity))
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        val flipboardApp = FlipboardApp.getInstance()
        // When offline, only an error dialog is shown, and nothing is marked or scheduled.
        if (!flipboardApp.getNetworkManager().isConnected) {
            val dialog = AlertDialogFragment()
            dialog.setTitleResource(R.string.first_launch_failed_title)
            dialog.setMessage(flipboardActivity.getString(R.string.fl_account_login_failed_offline_message))
            dialog.setPositiveButtonResource(R.string.ok_button)
            dialog.show(flipboardActivity.supportFragmentManager, "error")
            return
        }

        // show a progress dialog while we wait for stuff to load...
        flipboardActivity.createProgressBuilder()
                .setMessageRes(R.string.building_your_flipboard).show()

        val sharedPrefs = SettingsPrefs.getSettingsPrefs()
        sharedPrefs.edit().putBoolean("fresh_user", true).apply()

        flipboardApp.scheduleAction {
                    applyFirstRunSections(flipboardActivity, OnboardingController.getFirstLaunchConfig(), FlipboardApp.getInstance().getFirstRunSections())
                }
    }

    fun isPending() = pending

    fun setPending(value: Boolean) {
        pending = value
    }

    private class SectionObserver constructor(private val activity: FlipboardActivity) : SectionListener<Section, Section.UpdateType, Any> {
        private var exception: Exception? = null
        private var finished = false
        private var handled = false

        override fun onSectionChanged(section: Section, what: Section.UpdateType, arg: Any?) {
            when (what) {
                Section.UpdateType.IN_PROGRESS -> {
                    if (arg as Boolean) {
                        return // sections still loading
                    }

                    // Either we finished or failed...
                    section.removeObserver(this)
                    // One observer serves every fetched section, so once one finishes with items,
                    // later completions return here.
                    if (finished) {
                        return
                    }

                    // A section that completes empty before any success shows the failure dialog.
                    finished = section.hasItems()
                    if (handled && !finished) {
                        return
                    }

                    if (finished) {
                        FlipboardApp.getInstance().runOnUiThread {
                            val flipboardApp = FlipboardApp.getInstance()
                            flipboardApp.markFirstLaunchDone()

                            val tocIntent = TabletTocActivity.createIntent(activity, "firstlaunch",
                                    TabletTocActivity.ToCAction.OPEN_TILES_PAGE)
                            // These flags make the table of contents the root of a fresh task,
                            // clearing the activities below it.
                            tocIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                            activity.finish()
                            activity.startActivity(tocIntent)
                            // Runs at most once per apply, because suppressPrompt is set first. A
                            // pending first launch skips it, and pending is cleared afterwards
                            // either way.
                            if (!isPending() && !suppressPrompt) {
                                suppressPrompt = true

                                SignInManager.trackActivation("firstlaunch")
                                flipboardApp.setPendingSync(false)
                                flipboardApp.getFirstRunSections().clear()
                                SettingsPrefs.getSettingsPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                            }
                            setPending(false)
                        }
                    } else {
                        handled = true
                        FlipboardApp.getInstance().runOnUiThread {
                            val builder = AlertDialogBuilder(activity)
                            builder.setTitleResource(R.string.first_launch_failed_title)
                            builder.setMessage(R.string.please_try_again_later)
                            builder.setPositiveButton(R.string.ok_button, null /* listener */)
                            builder.setNegativeButton(R.string.help_button) { _: DialogInterface, _: Int -> HelpshiftSupport.showHelpshiftFaqs(activity) }
                            activity.showAlertDialogSafely(builder)
                        }
                    }
                }
                // Only the first reported exception is kept.
                Section.UpdateType.EXCEPTION -> if (exception == null) {
                    exception = arg as Exception
                }
                else -> {}
            }
        }
    }
}
