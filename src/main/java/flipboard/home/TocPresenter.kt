/*
 * Wraps a horizontal flip view around a CoverPagerAdapter and exposes the navigation the activity
 * needs: jumping to the sections page, opening search, notifications or profile, and saving or
 * restoring the flip view's state. When remote config says "open_on_tiles", construction starts on
 * the sections page instead of the cover.
 */
package flipboard.home

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import androidx.core.os.BundleCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView

/**
 * Presenter of [flipboard.home.TabletTocActivity]. Owns the [FlipView] and decides which page and
 * which dialogs are shown.
 */
class TocPresenter(activity: FlipboardActivity, private val model: TabletTocActivity.TocViewModel) {
    val view: FlipView = FlipView(activity).apply {
        orientation = FlipView.Orientation.HORIZONTAL
        // A fixed id lets the view's state be saved and restored by saveState/restoreState.
        id = R.id.tablet_toc_flip_view
    }

    /**
     * Created after the view because the adapter uses it as the inflation parent and as the root
     * its subscriptions are bound to.
     */
    private val pager: CoverPagerAdapter = CoverPagerAdapter(activity, model, view)

    init {
        view.setAdapter(pager)
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            view.currentPageIndex = CoverPagerAdapter.tilesPageIndex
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
        view.currentPageIndex = CoverPagerAdapter.tilesPageIndex
    }

    fun restoreState(state: Parcelable) {
        (state as? Bundle)?.let { BundleCompat.getSparseParcelableArray(it, "flip_view", Parcelable::class.java) }
                ?.let { view.restoreHierarchyState(it) }
    }

    fun saveState(): Parcelable? = Bundle().apply {
        val states = SparseArray<Parcelable>()
        view.saveHierarchyState(states)
        putSparseParcelableArray("flip_view", states)
    }
}
