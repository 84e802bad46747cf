/*
 * Toggle for the RSS Feeds section that writes back the negation of SourceFilterToggles.readRss
 * through writeRss.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class RssSourcesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val rss = SourceFilterToggles.readRss(state)
        SourceFilterToggles.writeRss(state, !rss)
    }
}
