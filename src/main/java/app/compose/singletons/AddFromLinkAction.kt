/*
 * Each invocation calls CreateFlipViewModel.onAddFromLinkClicked, passing no arguments and
 * returning Unit.
 */
package app.compose.singletons


internal class AddFromLinkAction(private val viewModel: CreateFlipViewModel) : Function0<Unit> {
    fun addFromLink() {
        viewModel.onAddFromLinkClicked()
    }

    override fun invoke() = addFromLink()
}
