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
import app.support.IntentExtras
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val feedItem: FeedItem
) : Presenter {

    private val viewModel: CustomFeedTuningViewModel by activity.viewModels()

    override fun lifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    @Composable
    override fun ContentView() {
        val uiState by viewModel.uiState.collectAsState()
        val filterSources by viewModel.filterSources.collectAsState()

        LaunchedEffect(Unit) {
            viewModel.loadBoardInfo(feedItem, section)
        }

        TuneCustomFeedScreen(
            uiState = uiState,
            filterSources = filterSources,
            onSourceClicked = viewModel::setFilterSelected,
            onRetry = { viewModel.loadBoardInfo(feedItem, section) },
            onCloseClicked = { activity.finish() },
            onDoneClicked = viewModel::onDoneClicked,
        )

        // Close the screen once the feed update has finished.
        if (uiState == CustomFeedTuningUiState.UpdateFeedComplete) {
            LaunchedEffect(Unit) { activity.finish() }
        }

        BackHandler { activity.finish() }
    }

    companion object {
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            val feedItem = IntentExtras.getItemExtra(intent) ?: return null
            val section = IntentExtras.getSectionExtra(intent) ?: return null
            return CustomFeedTuningPresenter(
                activity = activity,
                section = section,
                feedItem = feedItem,
            )
        }

        fun start(context: Context, feedItem: FeedItem, section: Section, navFrom: String) {
            context.startActivity(
                ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                    FeedItemCache.putItemForSection(section, feedItem)
                    IntentExtras.putSectionExtra(this, section)
                    IntentExtras.putItemExtra(this, feedItem)
                    IntentExtras.putNavFromExtra(this, navFrom)
                }
            )
        }
    }
}
