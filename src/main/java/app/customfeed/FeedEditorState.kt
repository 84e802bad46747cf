package app.customfeed

/**
 * State of the custom feed editor's landing page: whether the feed can be saved, has a title and
 * sources, is being saved or is done, and which of its expandable sections is open.
 */
data class FeedEditorState(
    val isSaveEnabled: Boolean = false,
    val hasSources: Boolean = false,
    val isSaving: Boolean = false,
    val isDone: Boolean = false,
    val selectedSection: SelectedSection = SelectedSection.Default,
    val hasTitle: Boolean = false,
)
