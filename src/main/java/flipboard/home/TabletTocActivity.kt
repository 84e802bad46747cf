/*
 * Hosts the tablet table of contents and drives it from launch intents, using a presenter that
 * owns a horizontal flip view with an optional cover page and the sections page. Intents built by
 * createIntent carry an action name, a sub-tab id, a section id and a navigation source as extras.
 * onCreate reads these once and calls the presenter. onNewIntent only records an explore request,
 * which onResumeFragments replays later. The view model comes lazily from ViewModelProvider, so it
 * survives configuration changes, and the flip view's state is saved and restored under a single
 * bundle key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.PickerViewModelBase
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAccountPrompts
import flipboard.login.OnboardingController
import app.sections.TocComponent

/**
 * The table of contents for tablets: a cover page and a page with the
 * user's sections.
 */
class TabletTocActivity : FlipboardActivity() {

    /**
     * Resolved on first access, with ModelLoader as the initializer function; createViewModel
     * hands this same instance to the base class.
     */
    private val model by lazy(ModelLoader(this))
    /**
     * Built on first access, which in onCreate is the setContentView call; that builds the flip
     * view and its adapter.
     */
    val presenter by lazy { TocPresenter(this, model) }

    /**
     * Intents carry these as their name strings, and parseAction reads them back with valueOf, so
     * renaming a constant breaks any intent that still carries the old name.
     */
    enum class ToCAction {
        OPEN_PROFILE,

        OPEN_TILES_PAGE,

        OPEN_EXPLORE,

        OPEN_NOTIFICATIONS
    }

    override fun getScreenName() = "tablet_toc"

    override fun createViewModel(): flipboard.home.TabletTocActivity.TocViewModel = model

    override fun onCreate(savedInstanceState: Bundle?) {
        setBottomSheetEnabled(true)
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true

        touchEnabled = false



        setContentView(presenter.view)
        setFlipView(presenter.view)


        // Handle action from intent.
        val actionName = AndroidUtils.consumeStringExtra(intent, "extra_action_name")
        // An unknown name becomes null through parseAction, and null falls to the empty else
        // branch, so a bad or absent action does nothing.
        val action = actionName?.let(::parseAction)
        when (action) {
            TabletTocActivity.ToCAction.OPEN_PROFILE -> presenter.showProfile()
            TabletTocActivity.ToCAction.OPEN_TILES_PAGE -> presenter.showTilesPage()
            // Explore switches to the sections page and opens the search dialog for the given
            // sub-tab, which may be null.
            TabletTocActivity.ToCAction.OPEN_EXPLORE -> {
                presenter.showSubTab(intent.getStringExtra("extra_target_sub_tab_id"))
            }
            // Notifications opens its dialog over whatever page is current, without switching to
            // the sections page.
            TabletTocActivity.ToCAction.OPEN_NOTIFICATIONS -> presenter.showNotifications(intent.getStringExtra("extra_target_sub_tab_id"))
            else -> {}
        }
        // Refresh user info.
        FlipboardManager.instance.currentUser.let {
            // The current time is passed in, so the session decides whether its user info is
            // stale.
            if (it.shouldRefreshUserInfo(System.currentTimeMillis())) it.refreshUserInfo(null)
        }

        // Open a section if one was passed in.
        AndroidUtils.consumeStringExtra(intent, "extra_section_id_to_open")?.let {
            // Opens the section on top of the table of contents; a missing navigation source is
            // reported as "unknown".
            SectionLauncher.startActivity(it).launch(this, intent.getStringExtra("extra_nav_from") ?: "unknown")
        }
    }

    /**
     * Maps an unrecognised name to null instead of letting valueOf throw. For example,
     * "OPEN_PROFILE" yields OPEN_PROFILE, while "open_profile" yields null because valueOf is
     * case-sensitive.
     */
    private fun parseAction(actionName: String): ToCAction? {
        return try {
            TabletTocActivity.ToCAction.valueOf(actionName)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Set by onNewIntent and cleared by onResumeFragments; together with pendingSubTabId it
     * carries one explore request until fragments are resumed.
     */
    private var pendingExplore = false
    private var pendingSubTabId: String? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Defer opening explore until the fragments are resumed.
        val actionName = AndroidUtils.consumeStringExtra(intent, "extra_action_name")
        val action = actionName?.let(::parseAction)
        // Only explore is deferred; any other action arriving through a new intent is ignored
        // here.
        if (action == TabletTocActivity.ToCAction.OPEN_EXPLORE) {
            pendingExplore = true
            pendingSubTabId = AndroidUtils.consumeStringExtra(intent, "extra_target_sub_tab_id")
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after the base restore; if the key is absent, the flip view keeps the page chosen
        // at construction.
        BundleCompat.getParcelable(savedInstanceState, "presenter_state", Parcelable::class.java)?.let(presenter::restoreState)
    }

    override fun onResume() {
        super.onResume()
        presenter.view.setActive(true)
        ServiceAccountPrompts.checkAppRating()
        OnboardingController.maybeShowPrivacyPolicyUpdate(this)
    }

    override fun onPause() {
        presenter.view.setActive(false)
        super.onPause()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Handle an explore action deferred from onNewIntent.
        if (pendingExplore) {
            // Both fields are reset after use, so each explore request opens search only once.
            presenter.showSubTab(pendingSubTabId)
            pendingExplore = false
            pendingSubTabId = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before calling super so the entry is part of the saved bundle; a null state from
        // the flip view is skipped on restore.
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        @JvmOverloads
        fun createIntent(
                context: Context,
                navFrom: String,
                action: ToCAction? = null,
                targetSubTabId: String? = null,
                sectionIdToOpen: String? = null): Intent {
            return Intent(context, TabletTocActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK replaces any existing task, so these extras
                // reach a fresh instance through onCreate.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("extra_nav_from", navFrom)
                action?.let {
                    putExtra("extra_action_name", it.name)
                }
                targetSubTabId?.let {
                    putExtra("extra_target_sub_tab_id", it)
                }
                sectionIdToOpen?.let {
                    putExtra("extra_section_id_to_open", it)
                }
            }
        }
    }

    /**
     * A function object that returns the activity-scoped view model; it serves as the lazy
     * initializer for model.
     */
    private class ModelLoader(private val activity: FragmentActivity) :
            () -> flipboard.home.TabletTocActivity.TocViewModel {
        override fun invoke() = ViewModelProvider(activity).get(
                TabletTocActivity.TocViewModel::class.java)
    }

    /**
     * Holds the sections list settings as vars: not reorderable, all sections, empty search text
     * and user-defined order.
     */
    class TocViewModel : PickerViewModelBase(), TocComponent.TocModel {
        override var isReorderable = false
        override var sectionFilter = TocComponent.SectionFilter.ALL
        override var searchText: CharSequence = ""
        override var sortOrder = TocComponent.SortOrder.USER_DEFINED
    }
}
