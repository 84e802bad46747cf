package commentary

import com.flipboard.data.models.Commentary

// Shared empty thread
private val EMPTY_THREAD = CommentaryThread()


/**
 * Add a comment to the thread.
 * If it has no parent, append it to the end of the thread.
 * If it's a reply, insert it after the last comment that is its parent or a sibling reply.
 * A comment already in the thread is not added again.
 */
fun CommentaryThread.addComment(toAdd: Commentary): CommentaryThread {
    val parentId = toAdd.parentCommentId
    var index = -1
    if (parentId != null) {
        thread.forEachIndexed { i, existing ->
            if (existing.id == parentId ||
                existing.parentCommentId == parentId
            ) {
                index = i + 1
            }
        }
    }
    val counts = loadedChildCommentsCounts.toMutableMap()
    if (parentId != null && index != -1 && !threadIds.contains(toAdd.id)) {
        // update child comments count for the parent
        counts[parentId] = (counts[parentId] ?: 0) + 1
    }

    return copy(
        loadedChildCommentsCounts = counts,
        thread = thread.toMutableList().apply {
            if (!threadIds.contains(toAdd.id)) {
                when (index) {
                    -1 -> {
                        add(toAdd)
                    }
                    else -> {
                        // add reply after its parent's thread
                        add(index, toAdd)
                    }
                }
            }
        }
    )
}

fun CommentaryThread.appendThread(threadToAppend: CommentaryThread, useOriginalPageKey: Boolean = false): CommentaryThread {
    val combined = thread + threadToAppend.thread
        .filter { newComment ->
            // Make sure we don't add a duplicate comment to the list
            !threadIds.contains(newComment.id)
        }
    return copy(
        pageKey = if (useOriginalPageKey) this@appendThread.pageKey else threadToAppend.pageKey,
        thread = combined,
        loadedChildCommentsCounts = combined.countChildComments()
    )
}

fun List<Commentary>.countChildComments(): MutableMap<String, Int> {
    val map = mutableMapOf<String, Int>()
    forEach { comment ->
        comment.parentCommentId?.let { parentId ->
            map[parentId] = (map[parentId] ?: 0) + 1
        }
    }
    return map
}

fun CommentaryThread.removeComment(toRemove: Commentary): CommentaryThread {
    val parentId = toRemove.parentCommentId
    val counts = loadedChildCommentsCounts.toMutableMap()
    if (parentId != null && thread.contains(toRemove)) {
        with(counts) {
            get(parentId)?.let { currentCount ->
                set(parentId, if (currentCount > 1) currentCount - 1 else 0)
            }
        }
    }

    return copy(
        thread = thread.minus(toRemove),
        loadedChildCommentsCounts = counts
    )
}

fun CommentaryThread.filterComments(predicate: (Commentary) -> Boolean): CommentaryThread {
    val filteredThread = thread.filterNot { predicate(it) }
    return copy(
        thread = filteredThread,
        loadedChildCommentsCounts = filteredThread.countChildComments()
    )
}

val emptyThread: CommentaryThread get() = EMPTY_THREAD

/*
 * Returns the comments with all of their replies flattened into one list.
 */
fun List<Commentary>.flattenThread(): List<Commentary> {
    fun appendWithChildren(commentary: Commentary, list: MutableList<Commentary>) {
        // Add the parent to the list
        list.add(commentary)
        // Recursively add child comments in the flattened format
        commentary.referredByItems?.forEach { child ->
            child.parentCommentId = commentary.id
            appendWithChildren(child, list)
        }
    }

    val flattened = mutableListOf<Commentary>().apply {
        for (threadedComments in this@flattenThread) {
            appendWithChildren(threadedComments, this)
        }
    }
    return with(Commentary) { flattened.toList().filterComments() }
}
