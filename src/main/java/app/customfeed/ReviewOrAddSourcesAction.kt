/*
 * Picks the next setup step from the editor state: reviewing existing sources, or adding them when
 * none exist.
 */
package app.customfeed

internal class ReviewOrAddSourcesAction(
    private val state: FeedEditorState,
    private val onStep: (FeedSetupStep) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (state.hasSources) {
            onStep(FeedSetupStep.ReviewSources)
        } else {
            onStep(FeedSetupStep.AddSources)
        }
    }
}
