/*
 * Turns a filter checkbox change into a view model call. When checked, it adds the filter for the
 * given type and source, and when unchecked it removes that filter.
 */
package app.customfeed

internal class FilterToggle(private val presenter: CustomFeedPresenter) : (FilterType, FeedSource, Boolean) -> Unit {
    override fun invoke(
        filterType: FilterType,
        source: FeedSource,
        isChecked: Boolean,
    ) {
        if (isChecked) {
            presenter.viewModel.addFilter(filterType, source)
        } else {
            presenter.viewModel.removeFilter(filterType, source)
        }
    }
}
