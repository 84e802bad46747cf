package flipboard.gui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import flipboard.activities.FlipboardActivity
import flipboard.model.Author
import flipboard.model.toValidSectionLink
import k0.p1_2
import app.settings.FeatureSettingsFragment

internal class CommentListBuilder(
    private val description: String,
    private val followState: MagazineInfoViewModel.FollowState,
    private val author: Author?,
    private val commentaries: List<Commentary>,
    private val dialog: MagazineInfoDialog,
    private val notificationsState: p1_2<Boolean>,
    private val inviteState: MagazineInfoViewModel.InviteState,
    private val contributorToggleState: p1_2<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) = buildContent(scope)

    fun buildContent(scope: LazyListScope) {
        if (description.length > 0) {
            scope.item(key = "description", content = composableLambdaInstance(-1209680022, true, TitleItem(description)))
        }
        if (followState == MagazineInfoViewModel.FollowState.Owner) {
            scope.item(key = "ownerActions", content = composableLambdaInstance(-1761361439, true, ActionButtonsItem(dialog)))
        }
        if (FeatureSettingsFragment.instance.isNotificationSectionEnabled()) {
            scope.item(key = "notificationSection", content = composableLambdaInstance(-664043550, true, ToggleItem(notificationsState, dialog)))
        }
        scope.item(
            key = "contributorHeader",
            content = composableLambdaInstance(
                2029350927,
                true,
                ContributorHeaderItem(followState, inviteState, commentaries, contributorToggleState, dialog)
            )
        )
        author?.let {
            scope.item(key = "ownerItem", content = composableLambdaInstance(433274339, true, OwnerItem(it, commentaries, dialog)))
        }
        val commentaryList = commentaries
        scope.items(
            commentaryList.size,
            CommentaryItemLookup(CommentaryKeySelector, commentaryList),
            CommentaryContentTypeLookup(commentaryList),
            composableLambdaInstance(
                -1091073711,
                true,
                CommentaryItem(commentaryList, author, commentaryList, contributorToggleState, dialog)
            ) as kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit>
        )
        scope.item(key = "bottomSpacer", content = MagazineInfoDialogComposables.getItemContent())
    }

    class ContributorHeaderItem(
        private val followState: MagazineInfoViewModel.FollowState,
        private val inviteState: MagazineInfoViewModel.InviteState,
        private val commentaries: List<Commentary>,
        private val toggleState: p1_2<Boolean>,
        private val dialog: MagazineInfoDialog
    ) : kotlin.jvm.functions.Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            ContributorHeaderContent(item, composer, changed)
        }

        fun ContributorHeaderContent(@Suppress("UNUSED_PARAMETER") item: LazyItemScope, composer: Composer, changed: Int) {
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
            if (toggleNotification == Composer.Empty) {
                toggleNotification = ToggleNotificationAction(toggleState)
                composer.updateRememberedValue(toggleNotification)
            }
            composer.endReplaceableGroup()
            ContributorHeaderEntry(
                followState,
                inviteState,
                hasCommentaries,
                isToggled,
                contributorActions,
                toggleNotification as Function0<Unit>,
                composer,
                196608
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }

        class ContributorActionsLambda(private val state: MagazineInfoViewModel.InviteState, private val dialog: MagazineInfoDialog) : Function0<Unit> {
            override fun invoke() {
                when (state) {
                    MagazineInfoViewModel.InviteState.Verify -> MagazineInfoDialog.getViewModelFrom(dialog).openSectionLink(dialog.activity as FlipboardActivity, MagazineInfoDialog.getSection(dialog))
                    MagazineInfoViewModel.InviteState.InviteOthers -> MagazineInfoDialog.getViewModelFrom(dialog).showMagazineInfo(dialog.activity as FlipboardActivity, MagazineInfoDialog.getSection(dialog))
                    MagazineInfoViewModel.InviteState.Leave -> MagazineInfoDialog.getViewModelFrom(dialog).setRefreshing(true)
                    else -> Unit
                }
            }
        }

        class ToggleNotificationAction(private val state: p1_2<Boolean>) : Function0<Unit> {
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
            CommentaryItemEntry(
                authorName,
                null,
                author.authorImage?.getLargestAvailableUrl(),
                false,
                true,
                commentaries.isEmpty(),
                true,
                OpenProfileSectionAction(dialog),
                EmptyAction,
                composer,
                102263856,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }

        class OpenProfileSectionAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
            override fun invoke() {
                val profileSectionLink = MagazineInfoDialog.getSection(dialog).getMeta().getProfileSectionLink()
                MagazineInfoDialog.openSectionLinkFrom(dialog, profileSectionLink?.toValidSectionLink())
            }
        }

        object EmptyAction : Function0<Unit> {
            override fun invoke() = Unit
        }
    }

    object CommentaryKeySelector : kotlin.jvm.functions.Function2<Int, Commentary, String> {
        override fun invoke(index: Int, item: Commentary): String = getCommentaryId(index, item)
        fun getCommentaryId(@Suppress("UNUSED_PARAMETER") index: Int, item: Commentary): String = item.getUserId() ?: ""
    }

    class FindDefaultSectionLinkAction(private val dialog: MagazineInfoDialog, private val commentary: Commentary) : Function0<Unit> {
        override fun invoke() {
            MagazineInfoDialog.openSectionLinkFrom(
                dialog,
                commentary.getSectionLinks()?.firstOrNull { t -> t.isDefault() }
            )
        }
    }

    class SelectCommentaryAction(private val dialog: MagazineInfoDialog, private val commentary: Commentary) : Function0<Unit> {
        override fun invoke() {
            MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value = commentary
            MagazineInfoDialog.getViewModelFrom(dialog).setSaving(true)
        }
    }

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

    class CommentaryItem(private val commentaries: List<Commentary>, private val author: Author?, private val commentaryList: List<Commentary>, private val toggleState: p1_2<Boolean>, private val dialog: MagazineInfoDialog) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            CommentaryItemContent(item, index, composer, changed)
        }

        fun CommentaryItemContent(item: LazyItemScope, index: Int, composer: Composer, changedRaw: Int) {
            var changed = changedRaw
            if ((changed and 0xE) == 0) {
                changed = changed or if (composer.changed(item)) 4 else 2
            }
            if ((changed and 0x70) == 0) {
                changed = changed or if (composer.changed(index)) 32 else 16
            }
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
            val isFirst = index == 0 && author == null
            val isLast = index == commentaryList.size - 1
            val name = commentary.getAuthorDisplayName() ?: ""
            val description = commentary.getAuthorDescription()
            val image = commentary.getAuthorImage()
            CommentaryItemEntry(
                name,
                description,
                image?.getImageUrl(),
                FilterToggles.isOn(toggleState),
                isFirst,
                isLast,
                false,
                FindDefaultSectionLinkAction(dialog, commentary),
                SelectCommentaryAction(dialog, commentary),
                composer,
                0,
                64
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
