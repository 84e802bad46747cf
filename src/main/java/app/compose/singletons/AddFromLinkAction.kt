/*
 * Each invocation calls FlipComposeViewModel.onAddFromLinkClicked, passing no arguments and
 * returning Unit.
 */
package app.compose.singletons

import flip.FlipComposeViewModel

internal class AddFromLinkAction(private val viewModel: FlipComposeViewModel) : Function0<Unit> {
    fun addFromLink() {
        viewModel.onAddFromLinkClicked()
    }

    override fun invoke() = addFromLink()
}
