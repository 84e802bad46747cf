/*
 * Toggle for the add-source Topics section that writes back the negation of
 * SourceFilterToggles.readTopics through writeTopics.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class TopicSourcesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val topics = SourceFilterToggles.readTopics(state)
        SourceFilterToggles.writeTopics(state, !topics)
    }
}
