package commentary

import com.flipboard.data.models.Commentary

data class CommentaryThread(
    val pageKey: String? = null,

    // The thread comments
    val thread: List<Commentary> = emptyList(),

    // Tracks the number of loaded child comments for each parent comment
    val loadedChildCommentsCounts: MutableMap<String, Int> = mutableMapOf(),
) {
    // The ids of the thread comments
    val threadIds = thread.map { commentary -> commentary.id }

    fun hasPageKey() = pageKey != null
}
