/*
 * Runs the comment screen for one item: it loads and pages the thread and adds, deletes, reports,
 * mutes and blocks comments through CommentaryRepository, keeping the current thread in
 * commentsState. initComment must run first, because it sets the lateinit commentItem that almost
 * every other method reads, and it then starts the first refresh. After most thread changes,
 * updateTotalCommentCount publishes a count to commentCountState. Dialog flags and pending
 * selections are Compose states. Repository errors reach the UI as FlapState values in
 * actionStatus until clearActionStatus resets it. Login, navigation, muting and usage tracking
 * come in as constructor lambdas.
 */
package commentary

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.CommentaryResult
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import app.identity.UserIdentityRepository
import app.util2.AndroidUtils
import app.feed.MentionEditor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserIdentityRepository,
    private val activityRepository: ActivityRepository,
    private val notifyItemChanged: (String?, String?) -> Unit,
    private val openSectionLink: (Context, ValidSectionLink, String?) -> Unit,
    private val isLoggedInToService: (String?) -> Boolean,
    private val loginService: (Context, String?, String?, (Boolean) -> Unit) -> Unit,
    private val isCurrentUserEmailVerified: () -> Boolean,
    private val showVerifyEmailPrompt: (Context, String?, String?, String?, String?) -> Unit,
    private val muteAuthorFunction: (String?, String?, String?) -> Unit,
    private val getCommonItemUsageEvent: (EventCategory, EventAction, String?, String?) -> UsageEvent?,
    private val communityGuidelinesUrl: () -> String?
) : ViewModel() {
    /**
     * Reading this before initComment throws UninitializedPropertyAccessException.
     */
    lateinit var commentItem: CommentItem
        private set
    lateinit var displayType: CommentViewMode
        private set
    var allowReplies: Boolean = false
        private set
    private val addingComment: MutableState<Boolean> = mutableStateOf(false)
    private val deleteDialogVisible: MutableState<Boolean> = mutableStateOf(false)
    private val blockDialogVisible: MutableState<Boolean> = mutableStateOf(false)
    private val reportDialogVisible: MutableState<Boolean> = mutableStateOf(false)
    private val toxicWarningVisible: MutableState<Boolean> = mutableStateOf(false)

    val commentCountState: MutableStateFlow<Int> = MutableStateFlow(0)
    val actionStatus: MutableStateFlow<FlapState> = MutableStateFlow(FlapState.Idle)
    /**
     * Starts true, so the loading indicator shows until the first refresh turns it off.
     */
    private val isLoading: MutableState<Boolean> = mutableStateOf(true)
    /**
     * Held at emptyThread until data arrives; loadMoreSelected compares against this value to tell
     * that no page has loaded yet.
     */
    private val commentsState: MutableStateFlow<CommentaryThread> = MutableStateFlow(emptyThread)
    private val addCommentStatus: MutableStateFlow<ActionResult> = MutableStateFlow(ActionResult.Unchanged)
    /**
     * When this holds a CommentaryAuthor, the next added comment becomes a reply to that comment;
     * a successful add clears it.
     */
    private val pendingAction: MutableState<CommentAuthor?> = mutableStateOf<CommentAuthor?>(null)
    /**
     * Also the default argument of selectComment, so the block dialog can confirm without passing
     * the comment again.
     */
    internal var commentToBlock: Commentary? = null
    private var commentToDelete: Commentary? = null
    private var commentToReport: Commentary? = null
    /**
     * When the thread has a page key, more comments exist on the server, so the local size would
     * be too low and the server count is used instead. For example, 20 loaded with a page key
     * present gives the server's count, such as 57, while 20 loaded with no page key gives 20. If
     * the server returns no items, the count is null and commentCountState keeps its old value.
     */
    private suspend fun updateTotalCommentCount(): Int? {
        var count: Int? = null
        if (commentsState.value.hasPageKey()) {
            val result: CommentaryResult = repository.refreshCommentActivity(commentItem.socialId)
            count = result.items?.firstOrNull()?.commentCount
        } else {
            count = commentsState.value.thread.size
        }

        count?.also { newCount ->
            commentCountState.value = newCount
        }
        return count
    }

    private suspend fun addComment(
        mentionsString: MentionEditor,
        shouldForceUpload: Boolean
    ): ActionResult {
        addingComment.value = true
        // Replying to a reply uses that reply's parentCommentId, so the new comment joins the same
        // parent; replying to a top-level comment uses its id. Without a CommentaryAuthor,
        // parentId is null and the comment is posted at top level.
        val commentActionData = pendingAction.value as? CommentAuthor.CommentaryAuthor
        val parentId = commentActionData?.commentary?.parentCommentId
            ?: commentActionData?.commentary?.id
        val (newComment, result) = repository.addComment(
            mentionsString.getTrimmedText(),
            mentionsString.toMentionLinks(),
            parentId,
            commentItem,
            shouldForceUpload
        )
        // Cleared on every returned result, so a failed post also hides the progress state.
        addingComment.value = false
        if (result == ActionResult.Completed) {
            // When the repository returns no comment object, the whole thread is reloaded instead
            // of the new comment being inserted locally.
            if (newComment == null) refreshCommentary(false)
            else commentsState.value = commentsState.value.addComment(newComment)
            updateTotalCommentCount()
            pendingAction.value = null
            addCommentStatus.value = result
        } else if (result is ActionResult.Failure && result.failureReason == ActionFailureReason.TOXIC_COMMENT_WARNING) {
            toxicWarningVisible.value = true
            trackToxicWarningShown()
        }
        return result
    }

    /**
     * Must be the first call on this view model; the refresh it launches shows the delayed loading
     * indicator.
     */
    fun initComment(commentItem: CommentItem, allowReplies: Boolean, displayType: CommentViewMode) {
        this.commentItem = commentItem
        this.allowReplies = allowReplies
        this.displayType = displayType
        viewModelScope.launch { refreshCommentary(true) }
    }

    /**
     * Passed as the navigation label to login, the email-verification prompt and section opening.
     */
    private val socialCardLabel = "social_card"

    fun getIsLoggedInToService(): (String?) -> Boolean {
        return isLoggedInToService
    }

    fun getLoginService(): (Context, String?, String?, (Boolean) -> Unit) -> Unit {
        return loginService
    }

    fun getIsCurrentUserEmailVerified(): () -> Boolean {
        return isCurrentUserEmailVerified
    }

    fun setLoading(loading: Boolean) {
        isLoading.value = loading
    }

    fun isLoadingVisible(): Boolean {
        return isLoading.value
    }

    fun submitComment(
        context: Context,
        mentionsString: MentionEditor,
        shouldForceUpload: Boolean,
        onAddCommentComplete: () -> Unit
    ) {
        viewModelScope.launch {
            // Items whose service FlipboardManager does not know skip the login check. For a known
            // service, the user must be logged in first; otherwise loginService runs with
            // ConfirmHandler as its (Boolean) -> Unit callback.
            if (!FlipboardManager.instance.isServiceKnown(commentItem.service) || isLoggedInToService(commentItem.service)) {
                val result = addComment(mentionsString, shouldForceUpload)
                if (result is ActionResult.Completed) {
                    onAddCommentComplete.invoke()
                    notifyItemChanged.invoke(commentItem.sectionRemoteId, commentItem.itemId)
                } else if (result is ActionResult.Failure && result.failureReason == ActionFailureReason.UNVERIFIED_USER) {
                    // Unverified users get the verify-email prompt instead of an error toast.
                    showVerifyEmailPrompt.invoke(
                        context,
                        commentItem.sectionRemoteId,
                        commentItem.sectionTitle,
                        "comment",
                        socialCardLabel
                    )
                } else {
                    // Any other result, including Unchanged, shows the generic reply error.
                    AndroidUtils.showLongToastRes(
                        context,
                        flipboard.core.R.string.reply_to_error_generic
                    )
                }
            } else {
                loginService.invoke(
                    context,
                    commentItem.service,
                    socialCardLabel,
                    ConfirmHandler(this@CommentaryViewModel, context, mentionsString, onAddCommentComplete)
                )
            }
        }
    }

    /**
     * The default argument reads commentToBlock at call time. The work runs in
     * BlockCommentCoroutine, which reaches back through the internal accessors at the end of this
     * class.
     */
    fun selectComment(commentary: Commentary? = commentToBlock) {
        viewModelScope.launch(block = BlockCommentCoroutine(commentary, this))
    }

    private fun muteComment(commentary: Commentary) {
        viewModelScope.launch {
            muteAuthorFunction.invoke(
                commentary.authorUsername,
                commentary.userId,
                commentary.authorDisplayName
            )
            // Refreshes without the first-request delays, so the list reloads without the loading
            // indicator.
            refreshCommentary(false)
        }
    }

    fun setAddingComment(isAdding: Boolean) {
        addingComment.value = isAdding
    }

    fun isAddingComment(): Boolean {
        return addingComment.value
    }

    fun setBlockDialogVisible(isVisible: Boolean) {
        blockDialogVisible.value = isVisible
    }

    fun isBlockDialogVisible(): Boolean {
        return blockDialogVisible.value
    }

    fun setDeleteDialogVisible(isVisible: Boolean) {
        deleteDialogVisible.value = isVisible
    }

    fun isDeleteDialogVisible(): Boolean {
        return deleteDialogVisible.value
    }

    fun setPendingAction(commentActionData: CommentAuthor?) {
        pendingAction.value = commentActionData
    }

    fun getPendingAction(): CommentAuthor? {
        return pendingAction.value
    }

    fun setReportDialogVisible(isVisible: Boolean) {
        reportDialogVisible.value = isVisible
    }

    fun isReportDialogVisible(): Boolean {
        return reportDialogVisible.value
    }

    fun setToxicWarningVisible(isVisible: Boolean) {
        toxicWarningVisible.value = isVisible
    }

    fun isToxicWarningVisible(): Boolean {
        return toxicWarningVisible.value
    }

    fun syncCurrentUser() {
        viewModelScope.launch {
            // Users without a verified e-mail get their account data reloaded
            if (!isCurrentUserEmailVerified()) {
                userRepository.syncUser()
            }
        }
    }

    fun clearActionStatus() {
        // Emitting only when the value differs avoids a redundant write; tryEmit on a
        // MutableStateFlow does not suspend.
        if (actionStatus.value != FlapState.Idle) {
            actionStatus.tryEmit(FlapState.Idle)
        }
    }

    fun setLiked(socialId: String, isLiked: Boolean) {
        viewModelScope.launch {
            activityRepository.setLiked(socialId, isLiked)
        }
    }

    fun isCommentLiked(socialId: String): Boolean {
        return activityRepository.isLiked(socialId)
    }

    // Forwards every state of the thread into the returned flow
    fun getCommentsThread(): Flow<CommentaryThread> = channelFlow {
        // A StateFlow never completes, so this collection lasts until the collector of the
        // returned flow is cancelled.
        commentsState.collect(StateForwarder(this))
    }

    fun isCurrentUserComment(comment: Commentary?): Boolean {
        // A null comment yields true only when uid is also null.
        return comment?.userId == userRepository.uid
    }

    /**
     * Deletion takes two steps: this stores the target and opens the confirmation dialog, and
     * deleteSelectedComment performs the delete.
     */
    fun requestDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        setDeleteDialogVisible(true)
    }

    fun deleteSelectedComment() {
        viewModelScope.launch {
            // Nothing happens when no comment is stored. On failure, the dialog stays open and
            // commentToDelete is kept, so confirming again retries the same comment.
            commentToDelete?.also { commentary ->
                val result = repository.deleteComment(commentary, commentItem.socialId)
                if (result.isSuccess) {
                    commentToDelete = null
                    setDeleteDialogVisible(false)
                    commentsState.value = commentsState.value.removeComment(commentary)
                    updateTotalCommentCount()
                } else actionStatus.emit(FlapState.Loaded(result))
            }
        }
    }

    /**
     * Options depend on the row. Your own deletable comment gets REMOVE and COPY; another user's
     * comment gets COPY, BLOCK, MUTE and REPORT, plus REMOVE if canDelete is true; a caption gets
     * only COPY. canDelete counts only when it is exactly true, so null hides REMOVE.
     */
    fun getCommentMenuItems(
        context: Context,
        isCaption: Boolean,
        commentary: Commentary?
    ): List<OverflowMenuOption> {
        return buildList<OverflowMenuOption> {
            if (!isCaption && commentary != null && commentary.canDelete == true) {
                add(
                    OverflowMenuOption(OverflowOptionType.REMOVE) { commentary ->
                        commentary?.also { requestDeleteComment(it) }
                    }
                )
            }
            add(
                OverflowMenuOption(OverflowOptionType.COPY) {
                    // A null argument, as for a caption row, falls back to the flip attribution's
                    // caption text; if both are null, nothing is copied.
                    val content = it?.text ?: commentItem.flipAttribution?.captionText
                    content?.also {
                        AndroidUtils.copyToClipboard(context, content)
                    }
                }
            )
            if (!isCaption && commentary != null && !isCurrentUserComment(commentary)) {
                add(
                    OverflowMenuOption(OverflowOptionType.BLOCK) {
                        // Stores the lambda's argument rather than the commentary used to build
                        // the menu.
                        commentToBlock = it
                        setBlockDialogVisible(true)
                    }
                )
                add(
                    OverflowMenuOption(OverflowOptionType.MUTE) {
                        it?.also { muteComment(it) }
                    }
                )
                add(
                    OverflowMenuOption(OverflowOptionType.REPORT) {
                        commentToReport = it
                        setReportDialogVisible(true)
                    }
                )
            }
        }
    }

    fun loadMoreSelected() {
        viewModelScope.launch {
            var results = commentsState.value
            // Loads when the server has another page or when nothing has loaded yet; in the second
            // case pageKey is presumably null and the first page is requested.
            if (results.hasPageKey() || results == emptyThread) {
                val (data, actionStatus) = repository.loadCommentaryThread(
                    commentItem.socialId,
                    results.pageKey
                )
                // The destructured actionStatus shadows the property, hence the qualified emit
                // below. An Idle status with null data changes nothing.
                if (actionStatus == FlapState.Idle) {
                    if (data != null) {
                        results = results.appendThread(data)
                        commentsState.value = results
                        updateTotalCommentCount()
                    }
                } else this@CommentaryViewModel.actionStatus.emit(actionStatus)
            }
        }
    }

    fun openSection(context: Context, validSectionLink: ValidSectionLink) {
        openSectionLink.invoke(context, validSectionLink, socialCardLabel)
    }

    fun reportSelectedComment() {
        viewModelScope.launch {
            commentToReport?.also { commentary ->
                val result = repository.flagComment(commentItem, commentary)
                if (result.isSuccess) {
                    // muteComment and selectComment each launch their own coroutine, so the mute,
                    // its refresh and the block work run concurrently rather than in this order.
                    muteComment(commentary)
                    selectComment(commentary)
                    commentToReport = null
                    setReportDialogVisible(false)
                } else {
                    actionStatus.emit(FlapState.Loaded(result))
                }
            }
        }
    }

    fun trackCommentDisplayType(commentaryDisplayType: CommentViewMode) {
        // The when is exhaustive over the three view modes, so a new CommentViewMode needs a
        // branch here. If the injected factory returns null, no event is sent.
        val action: EventAction =
            when (commentaryDisplayType) {
                CommentViewMode.COMMENTS -> EventAction.social_card_view
                CommentViewMode.LIKES -> EventAction.social_likes
                CommentViewMode.FLIPS -> EventAction.social_flips
            }

        getCommonItemUsageEvent.invoke(
            EventCategory.item, action, commentItem.sectionRemoteId, commentItem.itemId
        )?.apply {
            set(CommonEventData.nav_from, commentItem.navFrom)
            submit(true)
        }
    }

    fun trackShowHiddenComment() {
        getCommonItemUsageEvent.invoke(
            EventCategory.social,
            EventAction.show_hidden_comment,
            commentItem.sectionRemoteId,
            commentItem.itemId
        )?.submit()
    }

    private val hasDraftText: MutableState<Boolean> = mutableStateOf(false)

    fun onReplyTextChanged(updatedText: String) {
        // Text of only whitespace counts as no draft. Editing after a successful post moves
        // addCommentStatus from Completed back to Unchanged.
        setHasDraftText(!updatedText.isBlank())
        if (addCommentStatus.value == ActionResult.Completed) {
            addCommentStatus.value = ActionResult.Unchanged
        }
    }

    fun setHasDraftText(hasDraftText: Boolean) {
        this.hasDraftText.value = hasDraftText
    }

    fun trackToxicWarningExit(accept: Boolean) {
        val pageEvent: UsageEvent =
            UsageEvent.create(EventAction.exit, EventCategory.user_comm)
        pageEvent.set(CommonEventData.item_type, ItemType.toxic_warning_dialog)
        pageEvent.set(CommonEventData.type, EventDataType.dialog)
        // The accept target is set only when the user accepts; a dismissal sends the exit event
        // without it.
        if (accept) {
            pageEvent.set(CommonEventData.target_id, CommonEventData.accept)
        }
        pageEvent.submit()
    }

    private fun trackToxicWarningShown() {
        val pageEvent: UsageEvent =
            UsageEvent.create(EventAction.enter, EventCategory.user_comm)
        pageEvent.set(CommonEventData.item_type, ItemType.toxic_warning_dialog)
        pageEvent.set(CommonEventData.type, EventDataType.dialog)
        pageEvent.submit()
    }

    /**
     * Clearing to emptyThread first lets loadMoreSelected treat a magazine as unloaded and fetch
     * its first page. That call only launches its own coroutine, so the count update below can run
     * against the still-empty thread; the launched load updates the count again once it appends.
     */
    private suspend fun refreshCommentary(isFirstRequest: Boolean) {
        commentsState.value = emptyThread
        if (commentItem.isMagazine) loadMoreSelected()
        else {
            // On the first request, the indicator is set 250 ms after the start and cleared 250 ms
            // after loading. isLoading already starts true, so this mainly times when it goes off.
            if (isFirstRequest) {
                delay(250)
                setLoading(true)
            }
            val (data, actionStatus) = repository.refreshCommentaryThread(
                commentItem.socialId
            )
            // Data is used only with an Idle status; otherwise the status is emitted for the UI
            // and the thread stays empty.
            if (data != null && actionStatus == FlapState.Idle) {
                commentsState.value = data
            } else this@CommentaryViewModel.actionStatus.emit(actionStatus)
        }
        updateTotalCommentCount()
        if (isFirstRequest) {
            delay(250)
            setLoading(false)
        }
    }

    fun getVerifyEmailPrompt(): (Context, String?, String?, String?, String?) -> Unit {
        return showVerifyEmailPrompt
    }

    fun getCommunityGuidelinesUrl(): () -> String? {
        return communityGuidelinesUrl
    }

    // Accessors for the block coroutine
    internal fun getCommentsStateFrom(): MutableStateFlow<CommentaryThread> = commentsState

    /**
     * Exposes the count update so the block coroutine can refresh commentCountState after changing
     * the thread.
     */
    internal suspend fun updateTotalCommentCountFrom(): Int? = updateTotalCommentCount()

    internal fun getCommentaryRepository(): CommentaryRepository = repository
}
