/*
 * Renders the tuning screen from a CustomFeedTuningUiState and a list of filter sources, and
 * passes every user action to a callback instead of changing state itself. A top bar holds the
 * close button, the title, and either a spinner while saving or the DONE button. Below it, the
 * body depends on the state: placeholders while loading, a message with retry after a load
 * failure, and otherwise the filter grid, with an error line above it after a failed save. The
 * caller owns both the state and the list, and must recompose with new values for the screen to
 * change.
 */
package app.customfeed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R as UiCoreR
import flipboard.core.R as FlipboardCoreR
import typography.TextStyles

/**
 * The tune-custom-feed screen opened from an item of a custom feed: the item's topics, website and
 * author, each of which can be set as a "don't show me content with" filter of the feed.
 */
@Composable
fun TuneCustomFeedScreen(
    uiState: CustomFeedTuningUiState,
    filterSources: List<FilteredFeedSource>,
    onSourceClicked: (FilteredFeedSource, Boolean) -> Unit,
    onRetry: () -> Unit,
    onCloseClicked: () -> Unit,
    onDoneClicked: () -> Unit,
) {
    // Fills the whole screen and paints the surface colour, so nothing behind the screen shows
    // through while the body is shorter than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(UiCoreR.color.surface_primary))
    ) {
        // The bar is a fixed 64dp high, and the title's weight(1f) takes all the width left by the
        // close button and the trailing action, so the title is centred in the space between them.
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onCloseClicked) {
                Icon(Icons.Filled.Close, null, tint = colorResource(UiCoreR.color.text_primary))
            }
            Text(
                text = "Tune your custom feed",
                modifier = Modifier.weight(1f),
                color = colorResource(UiCoreR.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.regular,
            )
            // While a save runs, the DONE button is replaced by a spinner, so this bar offers no
            // way to start a second save.
            if (uiState == CustomFeedTuningUiState.UpdateFeedLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 16.dp),
                    color = colorResource(FlipboardCoreR.color.brand_red),
                )
            } else {
                // DONE is enabled only when sources are shown (DataResults) or to try again after
                // a failed save (UpdateFeedError). In DataLoading, DataError and
                // UpdateFeedComplete it is shown but disabled.
                TextButton(
                    onClick = onDoneClicked,
                    enabled = uiState == CustomFeedTuningUiState.DataResults || uiState == CustomFeedTuningUiState.UpdateFeedError,
                ) {
                    Text(text = "DONE", color = colorResource(FlipboardCoreR.color.brand_red))
                }
            }
        }

        // DataLoading and DataError get their own bodies, and every other state falls to else. The
        // grid therefore stays on screen during DataResults, UpdateFeedLoading, UpdateFeedError
        // and UpdateFeedComplete.
        when (uiState) {
            // Loading placeholders for Topic, Domain and Profile, in that order.
            CustomFeedTuningUiState.DataLoading -> SourcesLoadingContent(
                sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Domain, FeedSourceType.Profile),
            )

            CustomFeedTuningUiState.DataError -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "There was an issue loading your custom feed.",
                    color = colorResource(UiCoreR.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = TextStyles.Body.regular,
                )
                // Retry only calls onRetry; leaving DataError depends on the caller supplying a
                // new state.
                TextButton(onClick = onRetry) {
                    Text(text = "RETRY", color = colorResource(FlipboardCoreR.color.brand_red))
                }
            }

            else -> {
                // A failed save shows an inline message above the list, which can still be edited,
                // and DONE stays enabled for another attempt.
                if (uiState == CustomFeedTuningUiState.UpdateFeedError) {
                    Text(
                        text = "Your custom feed could not be updated, please try again.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = colorResource(FlipboardCoreR.color.brand_red),
                        style = TextStyles.Body.caption,
                    )
                }
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // It is called inside the LazyColumn content, so it adds items to that list.
                    // It is passed shouldExpand true and no expand handler, so this screen never
                    // changes the section's open state. Clicks pass the source and the Boolean
                    // straight to onSourceClicked.
                    filterFlowGrid(
                        filterSource = "Don't show me content with:",
                        feedFilters = filterSources,
                        enableExpandableHeader = true,
                        shouldExpand = true,
                        onExpandClick = null,
                        onFilterClick = onSourceClicked,
                    )
                }
            }
        }
    }
}
