/*
 * Hosts the view history screen and hands its content and lifecycle to a ViewHistoryPresenter
 * built in onCreate from the history section, the view model and the navigation source. Resume,
 * pause and destroy are each forwarded to the presenter.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import history.search.SectionCarouselActivity
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    /**
     * Created lazily on first use, scoped to this activity, and the same instance is given to
     * createViewModel and to the presenter.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SectionCarouselActivity::class.java) }
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    override fun createViewModel() = viewModel

    override fun getScreenName() = "view_history"

    override fun onBackPressed() {
        // While the presenter reports its search as expanded, the back press skips the default
        // handling.
        if (!viewHistoryPresenter.isSearchExpanded()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the extra written by start; a launch without it records unknown.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(
            this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        setBottomSheetEnabled(true)
        // The presenter has to exist first, since it supplies the root view.
        setContentView(viewHistoryPresenter.rootView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setResumed(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is torn down after the activity's own destroy handling.
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setResumed(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setResumed(true, true)
    }

    companion object  {
        fun start(context: Context, navFrom:String) {
            context.startActivity(Intent(context, ViewHistoryActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
            })
        }
    }
}
