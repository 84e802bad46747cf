package app.customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import app.support.IntentExtras.getItemExtra
import app.support.IntentExtras.getSectionExtra
import app.support.IntentExtras.putItemExtra
import app.support.IntentExtras.putNavFromExtra
import app.support.IntentExtras.putSectionExtra
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

/**
 * Hosts the custom feed tuning screen for one section and feed item, forwarding screen events to
 * the view model and closing the activity on close, back or completed update.
 */
class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val feedItem: FeedItem
) : Presenter {

    /**
     * Scoped to the activity through viewModels, so the same instance is reused across
     * recompositions; the lazy delegate resolves it on first access in Content.
     */
    private val viewModel: CustomFeedTuningViewModel by activity.viewModels()

    /**
     * Overrides no callbacks, so it reacts to no lifecycle event.
     */
    override val lifecycleObserver: LifecycleObserver? = object : DefaultLifecycleObserver {}

    @Composable
    override fun Content() {
        // Each new emission of either flow triggers recomposition with the latest value.
        val uiState by viewModel.uiState.collectAsState()
        val filterSources by viewModel.filterSources.collectAsState()

        // Keyed on Unit, so the board info loads once when Content enters composition; later loads
        // come only from onRetry.
        LaunchedEffect(Unit) {
            viewModel.loadBoardInfo(feedItem, section)
        }

        TuneCustomFeedScreen(
            uiState = uiState,
            filterSources = filterSources,
            onSourceClicked = viewModel::setSourceSelected,
            onRetry = { viewModel.loadBoardInfo(feedItem, section) },
            onCloseClicked = { activity.finish() },
            onDoneClicked = viewModel::onDoneClicked,
        )

        // Close the screen once the feed update has finished.
        if (uiState == CustomFeedTuningUiState.UpdateFeedComplete) {
            // This effect enters composition only when the state first becomes UpdateFeedComplete,
            // so finish runs once then.
            LaunchedEffect(Unit) { activity.finish() }
        }

        // Back presses finish the activity directly, whatever the current state.
        BackHandler { activity.finish() }
    }

    companion object {
        /**
         * Returns null when either the item or the section extra is missing.
         */
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            val feedItem = intent.getItemExtra() ?: return null
            val section = intent.getSectionExtra() ?: return null
            return CustomFeedTuningPresenter(
                activity = activity,
                section = section,
                feedItem = feedItem,
            )
        }

        fun start(context: Context, feedItem: FeedItem, section: Section, navFrom: String) {
            context.startActivity(
                ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                    // Runs inside apply, so the item is cached under the section before the extras
                    // are written and the activity starts.
                    FeedItemCache.putItemForSection(section, feedItem)
                    putSectionExtra(section)
                    putItemExtra(feedItem)
                    putNavFromExtra(navFrom)
                }
            )
        }
    }
}
