/*
 * Builds the rows of the magazine info dialog's lazy list and the row and tap objects they use.
 * buildContent adds keyed rows in a fixed order: optional description, owner actions, notification
 * toggle, contributor header, optional owner row, one row per commentary, then a bottom spacer.
 * Each row renders through renderComposable, and taps go to small Function0 actions that call the
 * dialog's view model or open section links. The header and the commentary rows share one
 * MutableState<Boolean>, read through FilterToggles.isOn and flipped by the header's action.
 */
package flipboard.gui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import flipboard.activities.FlipboardActivity
import flipboard.model.Author
import flipboard.model.toValidSectionLink
import app.compose.renderComposable
import app.settings.FeatureSettingsFragment

/**
 * Holds what one build of the list needs; contributorToggleState is flipped by the header and read
 * by every commentary row.
 */
internal class CommentListBuilder(
    private val description: String,
    private val followState: MagazineInfoViewModel.FollowState,
    private val author: Author?,
    private val commentaries: List<Commentary>,
    private val dialog: MagazineInfoDialog,
    private val notificationsState: MutableState<Boolean>,
    private val inviteState: MagazineInfoViewModel.InviteState,
    private val contributorToggleState: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) = buildContent(scope)

    /**
     * Each fixed row gets a string key so Compose can keep its state when optional rows before it
     * appear or disappear.
     */
    fun buildContent(scope: LazyListScope) {
        if (description.length > 0) {
            scope.item(key = "description") { MagazineInfoDialog.TitleItem(description).invoke(this, currentComposer, 0) }
        }
        if (followState == MagazineInfoViewModel.FollowState.Owner) {
            scope.item(key = "ownerActions") { MagazineInfoDialog.ActionButtonsItem(dialog).invoke(this, currentComposer, 0) }
        }
        // This row depends on a feature setting read each time the list is built, not on any
        // constructor value.
        if (FeatureSettingsFragment.isVenetiaMagazineSubscriptions()) {
            scope.item(key = "notificationSection") { MagazineInfoDialog.ToggleItem(notificationsState, dialog).invoke(this, currentComposer, 0) }
        }
        // The header and the bottom spacer are the only unconditional rows, so the list always has
        // at least two rows.
        scope.item(
            key = "contributorHeader",
        ) {
            ContributorHeaderItem(followState, inviteState, commentaries, contributorToggleState, dialog).invoke(this, currentComposer, 0)
        }
        // A null author drops the owner row, which also lets the first commentary row count as
        // first (see isFirst in CommentaryItem).
        author?.let {
            scope.item(key = "ownerItem") { OwnerItem(it, commentaries, dialog).invoke(this, currentComposer, 0) }
        }
        val commentaryList = commentaries
        // Commentary rows are keyed by id, or by the index as a string when id is null; keys must
        // stay distinct, so duplicate ids, or a null-id row whose index text equals another row's
        // id, break that rule.
        scope.items(
            commentaryList.size,
            CommentaryItemLookup(CommentaryKeySelector, commentaryList),
            CommentaryContentTypeLookup(commentaryList),
        ) { index ->
            CommentaryItem(commentaryList, author, commentaryList, contributorToggleState, dialog).invoke(this, index, currentComposer, 0)
        }
        scope.item(key = "bottomSpacer", content = MagazineInfoDialogComposables.itemContent)
    }

    /**
     * Renders the contributors header with a tap action chosen by inviteState and a remembered
     * action that flips the shared toggle.
     */
    class ContributorHeaderItem(
        private val followState: MagazineInfoViewModel.FollowState,
        private val inviteState: MagazineInfoViewModel.InviteState,
        private val commentaries: List<Commentary>,
        private val toggleState: MutableState<Boolean>,
        private val dialog: MagazineInfoDialog
    ) : kotlin.jvm.functions.Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            ContributorHeaderContent(item, composer, changed)
        }

        fun ContributorHeaderContent(@Suppress("UNUSED_PARAMETER") item: LazyItemScope, composer: Composer, changed: Int) {
            // The body is skipped only when the masked flags equal 16 and the composer allows
            // skipping: 16 or 48 skip, while 17, 80 or the 0 that buildContent passes do not.
            if ((changed and 0x51) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    2029350927,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.dialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MagazineInfoDialog.kt:201)"
                )
            }
            val hasCommentaries = commentaries.isNotEmpty()
            val isToggled = FilterToggles.isOn(toggleState)
            val contributorActions = ContributorActionsLambda(inviteState, dialog)
            // The toggle action is remembered across recompositions
            composer.startReplaceableGroup(2016364993)
            var toggleNotification = composer.rememberedValue()
            // On first composition the slot holds Composer.Empty and a new action is stored; later
            // compositions reuse it, so it keeps the toggleState it was first built with even if
            // another state object is passed later.
            if (toggleNotification == Composer.Empty) {
                toggleNotification = ToggleNotificationAction(toggleState)
                composer.updateRememberedValue(toggleNotification)
            }
            composer.endReplaceableGroup()
            composer.renderComposable {
                ContributorHeader(
                    followState,
                    inviteState,
                    hasCommentaries,
                    isToggled,
                    contributorActions,
                    toggleNotification as Function0<Unit>,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }

        /**
         * Verify accepts the invite and InviteOthers shows magazine info, both for the dialog's
         * section and its activity cast to FlipboardActivity, which throws for any other activity;
         * Leave sets the refreshing flag that DismissLeaveDialogAction clears; other states do
         * nothing.
         */
        class ContributorActionsLambda(private val state: MagazineInfoViewModel.InviteState, private val dialog: MagazineInfoDialog) : Function0<Unit> {
            override fun invoke() {
                when (state) {
                    MagazineInfoViewModel.InviteState.Verify -> MagazineInfoDialog.getViewModelFrom(dialog).acceptInvite(dialog.activity as FlipboardActivity, MagazineInfoDialog.getSection(dialog))
                    MagazineInfoViewModel.InviteState.InviteOthers -> MagazineInfoDialog.getViewModelFrom(dialog).showMagazineInfo(dialog.activity as FlipboardActivity, MagazineInfoDialog.getSection(dialog))
                    MagazineInfoViewModel.InviteState.Leave -> MagazineInfoDialog.getViewModelFrom(dialog).setRefreshing(true)
                    else -> Unit
                }
            }
        }

        /**
         * Writes back the opposite of the current value, so false becomes true and true becomes
         * false.
         */
        class ToggleNotificationAction(private val state: MutableState<Boolean>) : Function0<Unit> {
            override fun invoke() {
                FilterToggles.setOn(state, !FilterToggles.isOn(state))
            }
        }
    }

    class OwnerItem(private val author: Author, private val commentaries: List<Commentary>, private val dialog: MagazineInfoDialog) : kotlin.jvm.functions.Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            OwnerItemContent(item, composer, changed)
        }

        fun OwnerItemContent(@Suppress("UNUSED_PARAMETER") item: LazyItemScope, composer: Composer, changed: Int) {
            if ((changed and 0x51) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    433274339,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.dialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MagazineInfoDialog.kt:227)"
                )
            }
            val authorName = author.authorDisplayName
            composer.renderComposable {
                // By position, the owner row passes true where commentary rows pass isFirst and
                // commentaries.isEmpty() where they pass isLast, so the owner is last only with no
                // commentaries; it passes false where they pass the toggle and true where they
                // pass false.
                ContributorItem(
                    authorName.orEmpty(),
                    null,
                    author.authorImage?.getLargestAvailableUrl(),
                    false,
                    true,
                    commentaries.isEmpty(),
                    true,
                    OpenProfileSectionAction(dialog),
                    EmptyAction,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }

        class OpenProfileSectionAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
            override fun invoke() {
                // With no profile link on the section, null is passed to openSectionLinkFrom.
                val profileSectionLink = MagazineInfoDialog.getSection(dialog).meta.profileSectionLink
                MagazineInfoDialog.openSectionLinkFrom(dialog, profileSectionLink?.toValidSectionLink())
            }
        }

        object EmptyAction : Function0<Unit> {
            override fun invoke() = Unit
        }
    }

    object CommentaryKeySelector : kotlin.jvm.functions.Function2<Int, Commentary, String> {
        override fun invoke(index: Int, item: Commentary): String = getCommentaryId(index, item)
        /**
         * Example: id null at index 2 gives key "2"; id "abc" keeps "abc".
         */
        fun getCommentaryId(index: Int, item: Commentary): String = item.id ?: "$index"
    }

    /**
     * Opens the first section link marked isAuthor; a null link list or no match passes null.
     */
    class FindDefaultSectionLinkAction(private val dialog: MagazineInfoDialog, private val commentary: Commentary) : Function0<Unit> {
        override fun invoke() {
            MagazineInfoDialog.openSectionLinkFrom(
                dialog,
                commentary.sectionLinks?.firstOrNull { t -> t.isAuthor }
            )
        }
    }

    /**
     * The selection is written before the saving flag so anything reacting to the flag finds it;
     * ConfirmRemoveContributorAction later removes it and DismissRemoveDialogAction clears the
     * flag.
     */
    class SelectCommentaryAction(private val dialog: MagazineInfoDialog, private val commentary: Commentary) : Function0<Unit> {
        override fun invoke() {
            MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value = commentary
            MagazineInfoDialog.getViewModelFrom(dialog).setSaving(true)
        }
    }

    /**
     * Maps a row index to its key through keySelector; an index outside commentaryList throws.
     */
    class CommentaryItemLookup(private val keySelector: kotlin.jvm.functions.Function2<Int, Commentary, String>, private val commentaryList: List<Commentary>) : Function1<Int, Any> {
        override fun invoke(index: Int): Any = getKeyItem(index)
        fun getKeyItem(index: Int): Any = keySelector.invoke(index, commentaryList[index])
    }

    class CommentaryContentTypeLookup(private val commentaryList: List<Commentary>) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = getContentType(index)

        // All rows share the default (null) content type
        fun getContentType(index: Int): Any? {
            commentaryList[index]
            return null
        }
    }

    /**
     * buildContent passes the same list as commentaries and commentaryList: one fetches the row,
     * the other finds the last index.
     */
    class CommentaryItem(private val commentaries: List<Commentary>, private val author: Author?, private val commentaryList: List<Commentary>, private val toggleState: MutableState<Boolean>, private val dialog: MagazineInfoDialog) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            CommentaryItemContent(item, index, composer, changed)
        }

        fun CommentaryItemContent(item: LazyItemScope, index: Int, composer: Composer, changedRaw: Int) {
            var changed = changedRaw
            // Bits the caller left unset are filled from the composer: the item adds 4 if it
            // changed or 2 if not, the index 32 or 16.
            if ((changed and 0xE) == 0) {
                changed = changed or if (composer.changed(item)) 4 else 2
            }
            if ((changed and 0x70) == 0) {
                changed = changed or if (composer.changed(index)) 32 else 16
            }
            // Example: a caller passing 128 with unchanged item and index gives 146, which matches
            // under 0x2DB, so a skipping composer skips; a changed index gives 162, masked to 130,
            // so the row composes.
            if ((changed and 0x2DB) == 146 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
                )
            }
            val commentary = commentaries[index]
            composer.startReplaceableGroup(2016366265)
            // With author null and three commentaries, index 0 is first and index 2 is last; with
            // an author present, no commentary row is first.
            val isFirst = index == 0 && author == null
            val isLast = index == commentaryList.size - 1
            val name = commentary.authorDisplayName ?: ""
            val description = commentary.authorDescription
            val image = commentary.authorImage
            composer.renderComposable {
            ContributorItem(
                name,
                description,
                image?.firstCandidateUrl,
                FilterToggles.isOn(toggleState),
                isFirst,
                isLast,
                false,
                FindDefaultSectionLinkAction(dialog, commentary),
                SelectCommentaryAction(dialog, commentary),
            )
            }
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
