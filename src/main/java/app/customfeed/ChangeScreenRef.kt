package app.customfeed

internal class ChangeScreenRef(private val viewModel: CustomFeedViewModel) : (CustomFeedPage) -> Unit {
    override fun invoke(step: CustomFeedPage) {
        viewModel.onChangeScreen(step)
    }
}
