/*
 * Wraps the comment endpoints of FlapService for one item: loading comment threads page by page,
 * posting, deleting and flagging comments, blocking a user, and listing likes and flips. Transport
 * errors are not thrown; they become a FlapResult or CommentaryResult with isSuccess false, and
 * callers read that flag or the returned FlapState (Idle on success, Loaded carrying the failed
 * result otherwise). Both thread loaders pass the first result item through toCommentThread, which
 * drops muted and hidden comments before flattening. Failures in fetching comments, posting and
 * refreshing activity also go to crashLogger as JSON built by logCommentsFailure.
 */
package commentary

import network.ApiResult
import app.feed.findMagazineSectionLink
import app.json.settings.JsonSettings
import app.util.AgentInfoHolder
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import api.client.FlapService
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject
import logging.CrashLogger
import mapping.CommentaryMapper
import mapping.ResponseMapper
import network.NetworkResult

/**
 * getMutedAuthorsFunction is called each time a thread is built, so a change to the muted list
 * takes effect on the next load. getCommonItemUsageEvent may return null, and then no usage event
 * is sent for a posted comment.
 */
class CommentaryRepository(
    private val flapService: FlapService,
    private val activityRepository: ActivityRepository,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent?,
    private val crashLogger: CrashLogger
) {
    companion object

    /**
     * Asks for the commentary of one socialId. On success, if the first item carries texts, they
     * are passed to activityRepository.fetchActivity before the commentary is returned; whatever
     * that call yields is not used here. Errors are turned into a failed CommentaryResult but,
     * unlike fetchComments, are not logged.
     */
    private suspend fun fetchCommentary(socialId: String): CommentaryResult = withContext(Dispatchers.IO) {
        val response = flapService.getCommentary(listOf(socialId), false)
        val result = ResponseMapper.toNetworkResult(response)
        if (result is NetworkResult.Error) {
            CommentaryResult().apply {
                isSuccess = false
                errorMessage = result.message
            }
        } else {
            // The cast relies on Error and Success being the only outcomes of toNetworkResult; any
            // other subtype would throw here.
            val commentary = (result as NetworkResult.Success).value
            commentary.items?.firstOrNull()?.texts?.let { activityRepository.fetchActivity(it) }
            commentary
        }
    }

    /**
     * Requests pages of 25 comments; pageKey selects the page. Transport errors and
     * server-reported failures are logged under different messages ("fetchCommentsError" vs
     * "fetchCommentsSuccess") so the logs show which layer failed, and a null pageKey is logged as
     * an empty string.
     */
    private suspend fun fetchComments(socialId: String, pageKey: String?): CommentaryResult = withContext(Dispatchers.IO) {
        val response = flapService.getComments(listOf(socialId), 25, pageKey)
        when (response) {
            is ApiResult.Error -> {
                val result = ResponseMapper.toFlapResult(response)
                logCommentsFailure(
                    message = "CommentsFailure:fetchCommentsError",
                    throwable = response.error,
                    flapResult = result,
                    otherData = mapOf("socialId" to socialId, "pageKey" to (pageKey ?: "")),
                )
                // The failed result carries an empty items list, so callers reading items get an
                // empty list rather than null.
                CommentaryResult(emptyList()).apply {
                    isSuccess = false
                    errorMessage = response.error?.message
                }
            }
            is ApiResult.Success -> {
                // apply hands back the server result unchanged; the logging is only a side effect.
                response.value.apply {
                    if (!isSuccess) {
                        logCommentsFailure(
                            message = "CommentsFailure:fetchCommentsSuccess",
                            throwable = null,
                            flapResult = this,
                            otherData = mapOf("socialId" to socialId, "pageKey" to (pageKey ?: "")),
                        )
                    }
                }
            }
        }
    }

    /**
     * Wraps the message in an IllegalStateException with the original throwable as cause and
     * attaches a JSON object whose single key "commentsFailure" holds the details. For example,
     * "CommentsFailure:addCommentError" with a network exception is logged as
     * "CommentsFailure:addCommentError:NetworkException". Any exception raised while building or
     * sending the log is swallowed and only reported in debug builds.
     */
    private fun logCommentsFailure(
        message: String,
        throwable: Throwable? = null,
        commentItem: CommentItem? = null,
        flapResult: FlapResult? = null,
        otherData: Map<String, String> = emptyMap()
    ) {
        try {
            val json = buildJsonObject {
                putJsonObject("commentsFailure", FlapResultJsonBuilder(flapResult, commentItem, otherData))
            }
            val loggedMessage = if (throwable != null && ResponseMapper.isNetworkException(throwable)) {
                "$message:NetworkException"
            } else message
            crashLogger.log(IllegalStateException(loggedMessage, throwable), json.toString())
        } catch (e: Exception) {
            // makes sure our logging code is not the thing crashing the app
            if (AgentInfoHolder.isDebug) {
                crashLogger.log(e, "unexpected parsing error in logging comments failure")
            }
        }
    }

    /**
     * Returns the posted comment (null unless the server supplies an id and the reload finds it)
     * together with an ActionResult that starts as Completed and is replaced only on failure.
     */
    suspend fun addComment(
        text: String,
        mentionLinks: List<MentionLink>,
        parentCommentId: String?,
        commentItem: CommentItem,
        wasForceUpload: Boolean
    ): Pair<Commentary?, ActionResult> {
        var result: ActionResult = ActionResult.Completed
        var posted: Commentary? = null
        // Each MentionLink is encoded to its own JSON string, so the request gets a list of
        // strings rather than a single JSON array.
        val mentionLinksStrings = mentionLinks.map {
            JsonSettings.json.encodeToString(MentionLink.serializer(), it)
        }
        // result and posted are assigned inside this block and read after it returns, so the
        // return waits for the whole network exchange.
        withContext(Dispatchers.IO) {
            val response = flapService.replyToComment(
                socialId = commentItem.socialId,
                commentText = text,
                link = mentionLinksStrings,
                parentId = parentCommentId,
                force = wasForceUpload
            )
            when (response) {
                is ApiResult.Error -> {
                    result = ActionResult.Failure(ActionFailureReason.OTHER)
                    logCommentsFailure(
                        message = "CommentsFailure:addCommentError",
                        throwable = response.error,
                        flapResult = ResponseMapper.toFlapResult(response),
                        commentItem = commentItem,
                        otherData = mapOf(
                            "isRootComment" to (parentCommentId == null).toString(),
                            "wasForceUpload" to wasForceUpload.toString(),
                            "hadMentionLinkCount" to mentionLinks.size.toString()
                        )
                    )
                }
                is ApiResult.Success -> {
                    response.value.let {
                        val commentId = it.getId()
                        if (it.isSuccess) {
                            if (commentId != null) {
                                // The new comment is reloaded by id to get its full server form;
                                // if this reload fails, posted stays null while result remains
                                // Completed, so the post still counts as done.
                                val commentsResult = loadCommentById(commentId)
                                // Comment being added is always the first one
                                commentsResult.items?.firstOrNull()?.commentary?.firstOrNull()?.let { commentaryItem ->
                                    posted = CommentaryMapper.toCommentary(commentaryItem).apply {
                                        // Copied from the request so the caller can place the
                                        // reply under its parent; null marks a root comment.
                                        this.parentCommentId = parentCommentId
                                    }
                                }
                            }
                            // The event records itemSectionGatewayId as the method and the number
                            // of mention links as tap_count, e.g. a comment with two mentions
                            // submits tap_count 2.
                            val usageEvent = getCommonItemUsageEvent.invoke(
                                UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.comment,
                                commentItem.sectionRemoteId,
                                commentItem.itemId
                            )

                            usageEvent?.apply {
                                set(UsageEvent.CommonEventData.method, commentItem.itemSectionGatewayId)
                                set(UsageEvent.CommonEventData.tap_count, mentionLinks.size)
                                submit(true)
                            }

                            // Mentions stored for the item are cleared only after a successful
                            // post; on failure they stay available for a retry.
                            MentionsCache.removeMentions(commentItem.itemId)
                        } else {
                            logCommentsFailure(
                                message = "CommentsFailure:addCommentSuccess",
                                throwable = null,
                                flapResult = it,
                                commentItem = commentItem,
                                otherData = mapOf(
                                    "isRootComment" to (parentCommentId == null).toString(),
                                    "wasForceUpload" to wasForceUpload.toString(),
                                    "hadMentionLinkCount" to mentionLinks.size.toString()
                                )
                            )
                            // server error codes for a toxic comment warning and an unverified user
                            when (it.errorCode) {
                                1108 -> {
                                    result = ActionResult.Failure(ActionFailureReason.TOXIC_COMMENT_WARNING)
                                }

                                1109 -> {
                                    result = ActionResult.Failure(ActionFailureReason.UNVERIFIED_USER)
                                }

                                else -> {
                                    // Any other error code ends up as the generic OTHER failure.
                                    result = ActionResult.Failure(ActionFailureReason.OTHER)
                                }
                            }
                        }
                    }
                }
            }
        }

        return Pair(posted, result)
    }

    /**
     * Sends a block request for one user on the "flipboard" service. A transport error becomes a
     * FlapResult with isSuccess false and the error message in displayMessage; nothing is logged.
     */
    suspend fun block(
        socialId: String
    ): FlapResult = withContext(Dispatchers.IO) {
        val response = flapService.getBlocks(
            userIds = listOf(socialId),
            service = "flipboard"
        )
        when (response) {
            is ApiResult.Error -> FlapResult().apply {
                isSuccess = false
                displayMessage = response.error?.message
            }
            is ApiResult.Success -> response.value
        }
    }

    suspend fun deleteComment(
        comment: Commentary,
        socialId: String
    ): FlapResult = withContext(Dispatchers.IO) {
        // A comment without an id sends an empty string as commentId.
        val response = flapService.removeReply(
            socialId = socialId,
            commentId = comment.id.orEmpty()
        )
        when (response) {
            is ApiResult.Error -> FlapResult().apply {
                isSuccess = false
                displayMessage = response.error?.message
            }
            is ApiResult.Success -> response.value
        }
    }

    suspend fun flagComment(
        commentItem: CommentItem,
        commentary: Commentary
    ): FlapResult = withContext(Dispatchers.IO) {
        // The section reported is sectionIdToReportWhenFlagged when set, otherwise
        // sectionRemoteId. A user id is only sent for comments whose service is "flipboard"; for
        // other services it is null.
        val response = flapService.flagItem(
            socialId = commentItem.socialId,
            sectionId = commentItem.sectionIdToReportWhenFlagged ?: commentItem.sectionRemoteId,
            source = commentary.sourceURL,
            type = "reportComment",
            commentId = commentary.id,
            flipboardUserId = if (commentary.service == "flipboard") {
                commentary.userId
            } else {
                null
            }
        )
        when (response) {
            is ApiResult.Error -> FlapResult().apply {
                isSuccess = false
                displayMessage = response.error?.message
            }
            is ApiResult.Success -> response.value
        }
    }

    /**
     * On failure the list is empty and the state is Loaded with the error, so callers read the
     * state to tell "no flips" from "request failed".
     */
    suspend fun getFlips(currentCommentItem: CommentItem): Pair<List<Commentary>, FlapState> {
        val (result, state) = fetchFlips(currentCommentItem)
        val resultList = result?.commentary?.filterNotNull()?.map {
            CommentaryMapper.toCommentary(it)
        }?.filter {
            // keep only flips that link to a magazine section
            it.sectionLinks?.findMagazineSectionLink() != null
        } ?: listOf()
        return Pair(resultList, state)
    }

    /**
     * Same as getFlips but without the magazine-section filter, so every non-null like is kept.
     */
    suspend fun getLikes(currentCommentItem: CommentItem): Pair<List<Commentary>, FlapState> {
        val (result, state) = fetchLikes(currentCommentItem)
        val resultList = result?.commentary?.filterNotNull()?.map {
            CommentaryMapper.toCommentary(it)
        } ?: listOf()
        return Pair(resultList, state)
    }

    /**
     * Success needs both an ApiResult.Success and a mapped FlapResult whose isSuccess is true; a
     * null mapping falls through to the error path. This call does not switch to Dispatchers.IO.
     */
    private suspend fun fetchFlips(commentItem: CommentItem): Pair<CommentaryResultItem?, FlapState> {
        val response = flapService.getShares(listOf(commentItem.socialId))
        if (response is ApiResult.Success) {
            ResponseMapper.toFlapResult(response)?.let {
                if (it.isSuccess) {
                    return Pair(response.value.items?.firstOrNull(), FlapState.Idle)
                }
            }
        }
        // When mapping gives null, a bare failed FlapResult is used so Loaded always carries a
        // result.
        val errorResult = ResponseMapper.toFlapResult(response) ?: FlapResult().apply { isSuccess = false }
        return Pair(null, FlapState.Loaded(errorResult))
    }

    /**
     * Mirrors fetchFlips for likes, with the same success rule and fallback error result.
     */
    private suspend fun fetchLikes(commentItem: CommentItem): Pair<CommentaryResultItem?, FlapState> {
        val response = flapService.getLikes(listOf(commentItem.socialId))
        if (response is ApiResult.Success) {
            ResponseMapper.toFlapResult(response)?.let {
                if (it.isSuccess) {
                    return Pair(response.value.items?.firstOrNull(), FlapState.Idle)
                }
            }
        }
        val errorResult = ResponseMapper.toFlapResult(response) ?: FlapResult().apply { isSuccess = false }
        return Pair(null, FlapState.Loaded(errorResult))
    }

    /**
     * A null item yields emptyThread. Entries are mapped, then those by muted authors and those
     * with isHidden true are dropped (null counts as visible), and only then flattened; e.g. three
     * entries, one muted and one hidden, leave one before flattening. The child count is taken
     * from the flattened list.
     */
    private fun toCommentThread(itemAndChildren: CommentaryResultItem?): CommentaryThread {
        if (itemAndChildren == null) {
            return emptyThread
        }

        val mutedAuthors = getMutedAuthorsFunction()
        val comments = itemAndChildren.commentary?.filterNotNull()?.map {
            CommentaryMapper.toCommentary(it)
        }
            ?.filter {
                it.userId !in mutedAuthors
            }
            ?.filter {
                it.isHidden != true
            }
            ?: emptyList()

        val filteredComments = comments.flattenThread()

        return CommentaryThread(
            itemAndChildren.commentsPageKey,
            filteredComments,
            filteredComments.countChildComments()
        )
    }

    /**
     * Fetches a single comment by the given id; addComment passes the new comment's id here.
     * Errors become a failed CommentaryResult and are not logged.
     */
    private suspend fun loadCommentById(socialId: String): CommentaryResult = withContext(Dispatchers.IO) {
        val response = flapService.getComment(socialId)
        when (response) {
            is ApiResult.Error -> CommentaryResult().apply {
                isSuccess = false
                errorMessage = response.error?.message
            }
            is ApiResult.Success -> response.value
        }
    }

    /**
     * Loads a page through fetchComments and builds the thread from the first result item only;
     * the thread keeps commentsPageKey so the next call can ask for the following page. On failure
     * the failed CommentaryResult itself goes into FlapState.Loaded.
     */
    suspend fun loadCommentaryThread(socialId: String, pageKey: String?): Pair<CommentaryThread?, FlapState> {
        val result = fetchComments(socialId, pageKey)
        return if (result.isSuccess) {
            Pair(toCommentThread(result.items?.firstOrNull()), FlapState.Idle)
        } else {
            Pair(null, FlapState.Loaded(result))
        }
    }

    /**
     * Failures are logged under "refreshCommentActivityError" or "refreshCommentActivitySuccess".
     * The failed result built here sets displayMessage, not errorMessage as the fetch methods do,
     * so callers must read displayMessage.
     */
    suspend fun refreshCommentActivity(socialId: String): CommentaryResult = withContext(Dispatchers.IO) {
        when (val apiResult = flapService.getActivity(listOf(socialId))) {
            is ApiResult.Error -> {
                logCommentsFailure(
                    message = "CommentsFailure:refreshCommentActivityError",
                    throwable = apiResult.error,
                    flapResult = ResponseMapper.toFlapResult(apiResult),
                    otherData = mapOf("socialId" to socialId),
                )
                CommentaryResult().apply {
                    isSuccess = false
                    displayMessage = apiResult.error?.message
                }
            }
            is ApiResult.Success -> {
                apiResult.value.apply {
                    if (!isSuccess) {
                        logCommentsFailure(
                            message = "CommentsFailure:refreshCommentActivitySuccess",
                            throwable = null,
                            flapResult = this,
                            otherData = mapOf("socialId" to socialId),
                        )
                    }

                }
            }
        }
    }

    /**
     * Uses fetchCommentary with no page key, so the thread always starts from the first page and
     * the activity fetch for its texts is triggered too; failures here are not logged.
     */
    suspend fun refreshCommentaryThread(socialId: String): Pair<CommentaryThread?, FlapState> {
        val result = fetchCommentary(socialId)
        return if (result.isSuccess) {
            Pair(toCommentThread(result.items?.firstOrNull()), FlapState.Idle)
        } else {
            Pair(null, FlapState.Loaded(result))
        }
    }
}
