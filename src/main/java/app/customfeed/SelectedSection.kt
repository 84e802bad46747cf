package app.customfeed

/** The expandable part of the landing page that is open: none, the title field, the sources or the filters. */
enum class SelectedSection {
    Default,
    EditTitle,
    Sources,
    Filters
}
