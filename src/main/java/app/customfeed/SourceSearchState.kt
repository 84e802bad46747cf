package app.customfeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * State of the add-sources search: loading, failed, or showing results, either the user's own
 * sources ([Cleared], no query) or the search results of a query ([Loaded]).
 */
sealed class SourceSearchState {
    /** Progress of adding an RSS feed by its URL from this state. */
    val rssFeedStatus: MutableState<RssFeedStatus> = mutableStateOf(RssFeedStatus.Idle)

    object Loading : SourceSearchState()

    class Error(val message: String) : SourceSearchState()

    sealed class Results : SourceSearchState()

    object Cleared : Results()

    object Loaded : Results()
}
