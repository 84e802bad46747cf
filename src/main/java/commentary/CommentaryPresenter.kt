/*
 * Presents the sheet of comments, likes or flips for one item inside ComposeBridgeActivity. An
 * intent from buildIntent carries a CommentItem, the view mode and whether to open the keyboard;
 * fromIntent turns it back into a presenter, whose init prepares the view models for that mode.
 * Content then draws a top bar and, depending on the mode, the comment thread, the likes list or
 * the flips list. In comments mode, a MutableState switches between the thread and the compose
 * screen. CommentaryViewModel holds the thread, dialog visibility and action results, while
 * MentionsViewModel holds the mention suggestions.
 */
package commentary

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelLazy
import app.feed.Mention
import app.feed.MentionEditor
import app.mentions.MentionsViewModel
import app.mentions.textFieldWithMentions
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import comments.CommentMapper
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference
import com.flipboard.ui.core.R as UiR

/**
 * The comments, likes or flips sheet of an item, shown in [ComposeBridgeActivity]: the thread of
 * comments with replies, @mentions, likes and the delete/block/report/mute actions, or the people who
 * liked or flipped the item.
 */
class CommentaryPresenter(
    val activity: ComponentActivity,
    private val commentItem: CommentItem,
    private val viewMode: CommentViewMode,
    private val showKeyboard: Boolean,
) : Presenter {

    /**
     * Created on first access through ViewModelLazy, from the store, factory and creation extras
     * that the three getters provide for the activity; the three view models below are obtained
     * the same way.
     */
    val commentaryViewModel: CommentaryViewModel by ViewModelLazy(
        CommentaryViewModel::class,
        ViewModelStoreGetter(activity),
        ViewModelProviderFactoryGetter(activity),
        CreationExtrasGetter(null, activity),
    )

    val mentionsViewModel: MentionsViewModel by ViewModelLazy(
        MentionsViewModel::class,
        ViewModelStoreGetter2(activity),
        ViewModelProviderFactoryGetter2(activity),
        CreationExtrasGetter2(null, activity),
    )

    private val likesViewModel: LikesCommentaryViewModel by ViewModelLazy(
        LikesCommentaryViewModel::class,
        ActivityViewModelStoreProvider(activity),
        ActivityViewModelFactory(activity),
        ActivityCreationExtrasProvider(null, activity),
    )

    private val flipsViewModel: FlipsCommentaryViewModel by ViewModelLazy(
        FlipsCommentaryViewModel::class,
        ViewModelStoreGetter4(activity),
        ViewModelProviderFactoryGetter3(activity),
        CreationExtrasGetter3(null, activity),
    )

    /** Replies are possible when the item allows comments. */
    private val allowReplies: Boolean = commentItem.allowCommenting

    /**
     * The sheet opens on the compose screen only in comments mode, with showKeyboard set and
     * commenting allowed. A LIKES sheet, or a comments sheet for an item that forbids commenting,
     * opens on the list even when showKeyboard is true.
     */
    private val screenState: MutableState<CommentaryScreen> = mutableStateOf(
        if (viewMode == CommentViewMode.COMMENTS && showKeyboard && allowReplies) CommentaryScreen.NewComment
        else CommentaryScreen.CommentList
    )

    /**
     * Tracks whether the text field holds draft text; it is handed to the field's change handler
     * and read to enable the Send button.
     */
    private val hasDraftText: MutableState<Boolean> = mutableStateOf(false)

    override val isFullscreen: Boolean
        get() = false

    // Coming back to the sheet (e.g. after confirming the e-mail address) reloads the account
    override val lifecycleObserver: LifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // Likes and flips sheets skip the sync.
            if (viewMode == CommentViewMode.COMMENTS) {
                commentaryViewModel.syncCurrentUser()
            }
        }
    }

    /**
     * Every mode first calls initComment with the same arguments, then sets up only the view model
     * for that mode, so the likes and flips view models are not touched in comments mode. The
     * display type is tracked once per presenter.
     */
    init {
        when (viewMode) {
            CommentViewMode.COMMENTS -> {
                commentaryViewModel.initComment(commentItem, allowReplies, viewMode)
                // Suggestions start from the mentions MentionsCache holds for this item id,
                // together with the item's service.
                mentionsViewModel.initialize(commentItem.service, MentionsCache.getMentions(commentItem.itemId))
            }
            CommentViewMode.LIKES -> {
                commentaryViewModel.initComment(commentItem, allowReplies, viewMode)
                likesViewModel.updateCommentItem(commentItem)
            }
            CommentViewMode.FLIPS -> {
                commentaryViewModel.initComment(commentItem, allowReplies, viewMode)
                flipsViewModel.updateCommentItem(commentItem)
            }
        }
        commentaryViewModel.trackCommentDisplayType(viewMode)
    }

    /**
     * The two screens of comments mode: the thread and the compose field.
     */
    enum class CommentaryScreen {
        CommentList,
        NewComment,
    }

    fun onSectionLinkClicked(link: ValidSectionLink) {
        commentaryViewModel.openSection(activity, link)
    }

    /** A tap on a mention opens the profile it links to. */
    fun addMentionSuggestions(mention: Mention, sectionLinks: List<ValidSectionLink>?) {
        // A link matches on remote id, user id or username, and the first matching link in the
        // list wins. Empty user ids and usernames, and a null remote id, never match. So a mention
        // with only the username "ann" takes the first link whose username is "ann". A null list
        // or no match does nothing.
        val link = sectionLinks?.firstOrNull { link ->
            (mention.remoteId != null && link.remoteId == mention.remoteId) ||
                (mention.userId.isNotEmpty() && link.userId == mention.userId) ||
                (mention.username.isNotEmpty() && link.username == mention.username)
        }
        link?.let { onSectionLinkClicked(it) }
    }

    @Composable
    override fun Content() {
        // imePadding lifts the whole column above the keyboard, so the compose field stays visible
        // while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(UiR.color.surface_primary))
                .imePadding(),
        ) {
            TopBar()
            // The weighted box takes the height left under the top bar.
            Box(Modifier.weight(1f)) {
                when (viewMode) {
                    CommentViewMode.COMMENTS -> {
                        // Setting screenState animates between the thread and the compose screen;
                        // ContentScreenRenderer is built with this presenter and screenState, then
                        // invoked with the target screen.
                        AnimatedContent(targetState = screenState.value, label = "commentary") { screen ->
                            ContentScreenRenderer(this@CommentaryPresenter, screenState).invoke(screen)
                        }
                    }
                    CommentViewMode.LIKES -> LikesSheetContent()
                    CommentViewMode.FLIPS -> FlipsSheetContent()
                }
            }
        }
        // Placed outside the column, it draws nothing; it only watches action results and shows
        // toasts.
        ActionStatusMessages()
    }

    @Composable
    private fun TopBar() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close finishes the activity, which ends the sheet in every mode.
            IconButton(onClick = { activity.finish() }) {
                Icon(Icons.Filled.Close, stringResource(R.string.cancel_button), tint = colorResource(UiR.color.icon_primary))
            }
            // The title is the item's section title on one line, or empty when missing.
            Text(
                text = commentItem.sectionTitle.orEmpty(),
                modifier = Modifier.weight(1f),
                color = colorResource(UiR.color.text_primary),
                maxLines = 1,
                style = typography.TextStyles.ReadingStyles.bodyBoldStyle,
            )
        }
    }

    /** Failed actions (load, delete, block, report) are told with a toast. */
    @Composable
    private fun ActionStatusMessages() {
        val status = commentaryViewModel.actionStatus.collectAsState()
        val state = status.value
        // Keyed on the state, the effect runs again each time the action status changes, and only
        // a Loaded result shows a toast. The message is the result's displayMessage, otherwise its
        // errorMessage, otherwise the generic error string. Clearing the status afterwards lets
        // the next result count as a change.
        LaunchedEffect(state) {
            if (state is FlapState.Loaded) {
                val result = state.flapResult
                val message = result.displayMessage ?: result.errorMessage
                    ?: activity.getString(R.string.something_wrong_error_message)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                commentaryViewModel.clearActionStatus()
            }
        }
    }

    /** The comment thread with its header, the button for a new comment and the confirmation dialogs. */
    @Composable
    fun commentSheet(onNewComment: (CommentAuthor?) -> Unit) {
        // The thread flow is created once and kept across recompositions; until it emits,
        // emptyThread stands in, so the list starts empty.
        val threadFlow = remember { commentaryViewModel.getCommentsThread() }
        val thread = threadFlow.collectAsState(emptyThread)
        val commentCount = commentaryViewModel.commentCountState.collectAsState()
        val isLoading = commentaryViewModel.isLoadingVisible()
        val comments = thread.value.thread
        Box(Modifier.fillMaxSize().background(colorResource(UiR.color.surface_primary_reverse))) {
            LazyColumn(Modifier.fillMaxSize()) {
                // The header comes first in both the loading and loaded states.
                headerSheetContent(onNewComment)
                // While loading, a single item from CommentarySingletons.lambda_1 replaces the
                // count, the comments and the empty-thread row.
                if (isLoading) {
                    item(content = { CommentarySingletons.lambda_1(this, currentComposer, 0) })
                } else {
                    item(content = { CommentCountItem(commentCount.value).invoke(this) })
                    // Each comment row is keyed by CommentaryTextMapper, so rows keep their state
                    // when comments are added or removed above them. The row's callback forwards
                    // an author to onNewComment.
                    items(
                        count = comments.size,
                        key = { index -> CommentaryTextMapper(comments[index]) },
                        contentType = TypedItemMapper(NullResultFunction, comments),
                    ) { index ->
                        CommentaryItemContent(comments, allowReplies, this@CommentaryPresenter) { author ->
                            onNewComment(author)
                        }.invoke(this, index, currentComposer, 0)
                    }
                    // The show-hidden-comments button appears only when the thread has a page key,
                    // and it runs ClearAndRefreshAction.
                    if (thread.value.hasPageKey()) {
                        item {
                            TextButton(
                                onClick = ClearAndRefreshAction(this@CommentaryPresenter),
                                modifier = Modifier.fillMaxWidth().background(colorResource(UiR.color.surface_primary)),
                            ) {
                                Text(stringResource(R.string.show_hidden_comments), color = colorResource(UiR.color.text_secondary))
                            }
                        }
                    }
                    // An empty thread gets the extra lambda_3 row only when replies are allowed.
                    if (comments.isEmpty() && allowReplies) {
                        item(content = { CommentarySingletons.lambda_3(this, currentComposer, 0) })
                    }
                }
                // This last row is added in every state, after either the comments or the loading
                // item.
                item(content = { CommentarySingletons.lambda_2(this, currentComposer, 0) })
            }
            val density = LocalDensity.current
            // The floating new-comment button shows only when replies are allowed and loading is
            // done. It fades in by keyframes while sliding in by an offset ItemCountProvider
            // computes from the screen density, and it simply fades out.
            AnimatedVisibility(
                visible = allowReplies && !isLoading,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                enter = fadeIn(keyframes(KeyframesSpecBuilder)) + slideInVertically(initialOffsetY = ItemCountProvider(density)),
                exit = fadeOut(),
            ) {
                CommentsSheetContent(onNewComment, commentItem).invoke(this)
            }
        }
        // Each dialog draws only while the view model reports it visible.
        DeleteCommentDialog()
        BlockUserDialog()
        ReportCommentDialog()
    }

    // The item (or status, or flip) the comments are about
    private fun LazyListScope.headerSheetContent(onNewComment: (CommentAuthor?) -> Unit) {
        // A status post gets HeaderSheetItemContent, and any other item gets StickyHeaderContent.
        // The flip attribution row follows only when the item has a flip attribution and its
        // context item is not itself the flip attribution.
        val contextItem = commentItem.contextItem
        if (contextItem.isStatus) {
            item(content = { HeaderSheetItemContent(commentItem, allowReplies, this@CommentaryPresenter).invoke(this, currentComposer, 0) })
        } else {
            item(content = { StickyHeaderContent(commentItem).invoke(this, currentComposer, 0) })
        }
        commentItem.flipAttribution?.takeUnless { contextItem.isFlipAttribution }?.let { attribution ->
            item(content = {
                SectionSheetItemContent(attribution, commentItem, allowReplies, this@CommentaryPresenter) { author ->
                    onNewComment(author)
                }.invoke(this, currentComposer, 0)
            })
        }
    }

    /** Writing a comment or reply: the reply banner, mention suggestions and the text field. */
    @Composable
    fun newCommentSheet(
        textFieldValue: TextFieldValue,
        mentionEditor: MentionEditor,
        mentions: List<Mention>,
        isAddingComment: Boolean,
        pendingAction: CommentAuthor?,
        onValueChange: (TextFieldValue) -> Unit,
        onDismiss: () -> Unit,
        onSubmit: () -> Unit,
    ) {
        // The focus requester is kept across recompositions and attached to the text field;
        // NewCommentSheetEffect runs once, keyed on Unit, when the sheet enters composition.
        val focusRequester = remember { FocusRequester() }
        val focusManager = LocalFocusManager.current
        LaunchedEffect(Unit, NewCommentSheetEffect(focusRequester))
        Column(Modifier.fillMaxSize()) {
            // While a reply is pending, the banner names its author and shows its text; with no
            // pending reply, it names the item's title and has no details.
            ReplyContextBanner(
                replyingToName = pendingAction?.name ?: commentItem.contextItem.title.orEmpty(),
                detailsText = pendingAction?.text,
                onClearClick = onDismiss,
            )
            // Mention suggestions fill the space between the banner and the field, keyed by
            // ItemIdSelector.
            LazyColumn(Modifier.weight(1f)) {
                items(
                    count = mentions.size,
                    key = { index -> ItemIdSelector(mentions[index]) },
                    contentType = IndexedItemLookup(NullResultCallback, mentions),
                ) { index ->
                    ThreadItemsContent(mentions, this@CommentaryPresenter).invoke(this, index)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field grows to six lines at most, and each change goes through
                // TextChangeObserver together with hasDraftText.
                textFieldWithMentions(
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    mentionsString = mentionEditor,
                    value = textFieldValue,
                    onValueChange = TextChangeObserver(onValueChange, hasDraftText),
                    maxLines = 6,
                    hint = stringResource(R.string.comment_compose_hint),
                    singleLine = false,
                )
                // While a comment is being added, a spinner replaces Send, so Send cannot be
                // pressed again until isAddingComment turns false.
                if (isAddingComment) {
                    CircularProgressIndicator(Modifier.size(32.dp).padding(4.dp), color = colorResource(R.color.brand_red))
                } else {
                    // Send runs ClickActionWithRefresh with the focus manager and onSubmit, and is
                    // enabled only while hasDraftText is true.
                    IconButton(
                        onClick = ClickActionWithRefresh(focusManager, onSubmit),
                        enabled = readBooleanState(hasDraftText),
                    ) {
                        Icon(Icons.Filled.Send, stringResource(R.string.post_button), tint = colorResource(R.color.brand_red))
                    }
                }
            }
        }
        // The toxic-comment warning is composed with the compose screen, not with the thread.
        ToxicCommentDialog()
    }

    @Composable
    private fun DeleteCommentDialog() {
        // Confirm deletes the comment the view model has selected; dismissing and Cancel both run
        // DismissSheetAction.
        if (!commentaryViewModel.isDeleteDialogVisible()) return
        AlertDialog(
            onDismissRequest = DismissSheetAction(this),
            title = { CommentarySingletons.lambda_5(currentComposer, 0) },
            text = { CommentarySingletons.lambda_6(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = { commentaryViewModel.deleteSelectedComment() }) {
                    Text(stringResource(R.string.delete_button))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissSheetAction(this)) { Text(stringResource(R.string.cancel_button)) }
            },
        )
    }

    @Composable
    private fun BlockUserDialog() {
        // Confirm runs ResetSheetAction; dismissing and Cancel both run DisableSheetAction.
        if (!commentaryViewModel.isBlockDialogVisible()) return
        AlertDialog(
            onDismissRequest = DisableSheetAction(this),
            title = { CommentarySingletons.lambda_8(currentComposer, 0) },
            text = { CommentarySingletons.lambda_9(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = ResetSheetAction(this)) { Text(stringResource(R.string.block_user_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = DisableSheetAction(this)) { Text(stringResource(R.string.cancel_button)) }
            },
        )
    }

    @Composable
    private fun ReportCommentDialog() {
        // Confirm runs ResetInputAction; dismissing and Cancel both run HideDialogAction.
        if (!commentaryViewModel.isReportDialogVisible()) return
        AlertDialog(
            onDismissRequest = HideDialogAction(this),
            title = { CommentarySingletons.lambda_10(currentComposer, 0) },
            text = { CommentarySingletons.lambda_11(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = ResetInputAction(this)) { Text(stringResource(R.string.flag_inappropriate)) }
            },
            dismissButton = {
                TextButton(onClick = HideDialogAction(this)) { Text(stringResource(R.string.cancel_button)) }
            },
        )
    }

    // The server flagged the comment as possibly hurtful: edit it (accepting the warning) or post anyway
    @Composable
    private fun ToxicCommentDialog() {
        if (!commentaryViewModel.isToxicWarningVisible()) return
        // Because the early return above drops it from composition, this starts as null each time
        // the warning appears. Only Edit sets it to true before onEdit runs.
        val accepted = remember { AtomicReference<Boolean?>(null) }
        val focusManager = LocalFocusManager.current
        val onEdit = ApplySelectionAction(this, accepted)
        // Dismissing runs onEdit with the choice left unset. Post anyway runs LoadNextPageAction
        // with the same reference, then onEdit, then returns the screen to the thread.
        AlertDialog(
            onDismissRequest = onEdit,
            title = { CommentarySingletons.lambda_7(currentComposer, 0) },
            text = { ToxicCommentDialogContent(this).invoke(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = {
                    accepted.set(true)
                    onEdit()
                }) { Text(stringResource(R.string.edit_button)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    LoadNextPageAction(accepted, this, focusManager).invoke()
                    onEdit()
                    screenState.value = CommentaryScreen.CommentList
                }) { Text(stringResource(R.string.toxic_comment_confirmation_post_anyway_button)) }
            },
        )
    }

    @Composable
    private fun LikesSheetContent() {
        // Likes start as an empty list. The wrapper is remembered once and reads through to likes,
        // so the list follows every new emission, and a null emission shows as empty.
        val likes = likesViewModel.commentaries.collectAsState(emptyList())
        val list: State<List<Commentary>> = remember { derivedListState(likes) }
        LazyColumn(Modifier.fillMaxSize()) {
            // The count row comes before the likes and reads the same wrapped list.
            item(content = { LikesSheetCountItem(list).invoke(this) })
            // Rows here are keyed by CommentaryIdSelector; the flips list below uses
            // CommentaryTextMapper instead.
            items(
                count = list.value.size,
                key = { index -> CommentaryIdSelector(list.value[index]) },
                contentType = IndexedItemMapper(NullKeyFunction, list.value),
            ) { index ->
                CommentaryItemsBuilder(list.value, commentItem, this@CommentaryPresenter).invoke(this, index)
            }
        }
    }

    @Composable
    private fun FlipsSheetContent() {
        // Built the same way as the likes list, but fed by the flips view model.
        val flips = flipsViewModel.commentaries.collectAsState(emptyList())
        val list: State<List<Commentary>> = remember { derivedListState(flips) }
        LazyColumn(Modifier.fillMaxSize()) {
            item(content = { FlipsCountContent(list).invoke(this, currentComposer, 0) })
            items(
                count = list.value.size,
                key = { index -> CommentaryTextMapper(list.value[index]) },
                contentType = IndexedItemMapper2(NullLambda, list.value),
            ) { index ->
                CommentaryItemsLambda(list.value, this@CommentaryPresenter).invoke(this, index)
            }
        }
    }

    /**
     * Reads source.value on every access instead of copying it, so a composable that reads value
     * also observes source and recomposes when it changes; null becomes an empty list.
     */
    private fun derivedListState(source: State<List<Commentary>?>): State<List<Commentary>> =
        object : State<List<Commentary>> {
            override val value: List<Commentary>
                get() = source.value.orEmpty()
        }

    companion object {
        /**
         * These extra keys are shared by buildIntent and fromIntent, so renaming one breaks
         * reading the intents the other builds.
         */
        private const val EXTRA_COMMENT_ITEM = "commentary_comment_item"
        private const val EXTRA_VIEW_MODE = "commentary_view_mode"
        private const val EXTRA_SHOW_KEYBOARD = "commentary_show_keyboard"

        /** The intent that opens the comments (likes, flips) of [item] in [section]. */
        fun buildIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            viewMode: CommentViewMode,
            showKeyboard: Boolean,
            isMagazineComment: Boolean,
            navFrom: String,
        ): Intent = ComposeBridgeActivity.createIntent(context, PresenterType.Commentary).apply {
            // The item is built by CommentMapper from the feed item and section and read back by
            // fromIntent as a parcelable; the view mode travels as its enum name.
            putExtra(EXTRA_COMMENT_ITEM, CommentMapper.buildRequest(context, item, section, isMagazineComment, navFrom))
            putExtra(EXTRA_VIEW_MODE, viewMode.name)
            putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard)
        }

        /** The presenter for an intent made by [buildIntent], or null when it names no item. */
        @Suppress("DEPRECATION")
        fun fromIntent(activity: ComponentActivity, intent: Intent): CommentaryPresenter? {
            // A missing item gives null. The view mode must match an entry name exactly, so
            // "LIKES" gives LIKES, but "likes" or a missing extra gives COMMENTS. A missing
            // keyboard flag counts as false.
            val commentItem = intent.getParcelableExtra<CommentItem>(EXTRA_COMMENT_ITEM) ?: return null
            val viewMode = intent.getStringExtra(EXTRA_VIEW_MODE)
                ?.let { name -> CommentViewMode.entries.firstOrNull { it.name == name } }
                ?: CommentViewMode.COMMENTS
            return CommentaryPresenter(activity, commentItem, viewMode, intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false))
        }

        /**
         * Static accessors for the presenter's view models, activity and states, callable from
         * code outside the class.
         */
        fun getCommentaryViewModelOf(presenter: CommentaryPresenter): CommentaryViewModel = presenter.commentaryViewModel

        fun getMentionsViewModelOf(presenter: CommentaryPresenter): MentionsViewModel = presenter.mentionsViewModel

        fun getActivity(presenter: CommentaryPresenter): ComponentActivity = presenter.activity

        fun getCommentaryList(state: State<List<Commentary>>): List<Commentary> = state.value

        fun readBooleanState(state: State<Boolean>): Boolean = state.value

        fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /** A reply starts with the author's @mention when the author can be mentioned. */
        fun onReplySelected(presenter: CommentaryPresenter, author: CommentAuthor) {
            // The pending action is set before the mention is selected, and a mention is selected,
            // with true, only when the author has one. An author without a mention still becomes
            // the reply target.
            presenter.commentaryViewModel.setPendingAction(author)
            author.authorMention?.let { mention ->
                presenter.mentionsViewModel.selectMention(mention, true)
            }
        }

        /**
         * Clears the reply target that onReplySelected set.
         */
        fun onReplyDismissed(presenter: CommentaryPresenter) {
            presenter.commentaryViewModel.setPendingAction(null)
        }
    }
}
