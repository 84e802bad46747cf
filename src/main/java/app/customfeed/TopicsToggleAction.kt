/*
 * Toggle for the filter Topics section that writes back the negation of FilterToggles.readTopics
 * through writeTopics.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class TopicsToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val topics = FilterToggles.readTopics(state)
        FilterToggles.writeTopics(state, !topics)
    }
}
