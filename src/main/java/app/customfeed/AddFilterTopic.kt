/*
 * Adapts a filter-type callback into the view model's add-filter-topic screen navigation.
 */
package app.customfeed

internal class AddFilterTopic(private val viewModel: CustomFeedViewModel) : (FilterType) -> Unit {
    override fun invoke(type: FilterType) {
        viewModel.goToAddFilterTopicScreen(type)
    }
}
