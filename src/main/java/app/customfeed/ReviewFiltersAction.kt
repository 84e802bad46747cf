/*
 * Action that always advances the setup flow to the filter review step.
 */
package app.customfeed

internal class ReviewFiltersAction(
    private val onStep: (FeedSetupStep) -> Unit
) : () -> Unit {

    override fun invoke() {
        onStep(FeedSetupStep.ReviewFilters)
    }
}
