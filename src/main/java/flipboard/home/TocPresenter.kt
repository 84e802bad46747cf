/*
 * Wraps a horizontal flip view around a CoverPagerAdapter and exposes the navigation the activity
 * needs: jumping to the sections page, opening search, notifications or profile, and saving or
 * restoring the flip view's state. When remote config says "open_on_tiles", construction starts on
 * the sections page instead of the cover.
 */
package flipboard.home

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

/**
 * Presenter of [flipboard.home.TabletTocActivity]. Owns the [FlipView] and decides which page and
 * which dialogs are shown.
 */
class TocPresenter(activity: FlipboardActivity, private val model: TabletTocActivity.TocViewModel) {
    val view: FlipView = FlipView(activity).apply {
        setOrientation(FlipView.Orientation.HORIZONTAL)
    }

    /**
     * Created after the view because the adapter uses it as the inflation parent and as the root
     * its subscriptions are bound to.
     */
    private val pager: CoverPagerAdapter = CoverPagerAdapter(activity, model, view)

    init {
        view.setAdapter(pager)
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            view.setCurrentPageIndex(CoverPagerAdapter.tilesPageIndex)
        }
    }

    fun showSubTab(targetSubTabId: String?) {
        // Moves to the sections page first, so the search dialog opens over it rather than over
        // the cover.
        showTilesPage()
        pager.openSearch(targetSubTabId)
    }

    fun showNotifications(targetSubTabId: String?) {
        pager.openNotifications(targetSubTabId)
    }

    fun showProfile() {
        pager.openProfile()
    }

    fun showTilesPage() {
        view.setCurrentPageIndex(CoverPagerAdapter.tilesPageIndex)
    }

    fun restoreState(state: Parcelable) = view.onRestoreInstanceState(state)

    fun saveState(): Parcelable? = view.onSaveInstanceState()
}
