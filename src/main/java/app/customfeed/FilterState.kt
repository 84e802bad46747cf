package app.customfeed

/**
 * State of the add-filters screen for the filter type being added: loading, failed, or showing
 * results, either the recommended filters ([Idle], no query) or the search results of a query
 * ([Loaded]).
 */
sealed class FilterState {
    abstract val filterType: FilterType

    sealed class Results : FilterState()

    data class Idle(override val filterType: FilterType) : Results()

    data class Loaded(override val filterType: FilterType) : Results()

    data class Loading(override val filterType: FilterType) : FilterState()

    data class Error(val message: String, override val filterType: FilterType) : FilterState()
}
