package flipboard.gui.section

import app.ads2.ActionListItemViewHolder
import app.ads2.ActionSheet
import app.ads2.IntentLauncher
import app.ads2.SnackbarHelper
import app.ads2.formatHashPrefix
import app.util.StringFormatter
import app.util.subscribeOnIoThread
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.DialogBuilder
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.UserSession
import kotlin.jvm.internal.Ref
import ro.e_2
import xn.DisposableObserver
import android.view.View
import com.flipboard.data.models.ValidSectionLink

object ItemOverflowMenu {
    internal class CopyrightReportAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String, private val activity: FlipboardActivity) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportCopyright(p1)
        }

        fun reportCopyright(it: ActionListItemViewHolder) {
            logReportFor(item, section, true, "infringe_copyright", referrer)
            IntentLauncher.openWebPage(activity, activity.getString(R.string.legal_web_page_copyright), ConfigHolder.get().copyrightUrl, referrer)
        }
    }

    internal class TrademarkReportAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String, private val activity: FlipboardActivity) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportTrademark(p1)
        }

        fun reportTrademark(it: ActionListItemViewHolder) {
            logReportFor(item, section, true, "infringe_ip", referrer)
            IntentLauncher.openWebPage(activity, activity.getString(R.string.legal_web_page_trademark),
                    ConfigHolder.get().trademarkUrl, referrer)
        }
    }

    internal class FlagPaywallAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            flagPaywall(p1)
        }

        fun flagPaywall(it: ActionListItemViewHolder) {
            val app = FlipboardApp.getInstance()
            val api = app.accountService.getFlipboardApi()
            api.flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, "paywall").subscribeOnIoThread().b(DisposableObserver<FlipboardBaseResponse>())
            logShowLess(item, section, true, "paywall", null, referrer)
            app.currentUser.itemFeedbackBus.post(UserSession.ItemFeedback(UserSession.FeedbackReason.REPORT_PAYWALL, item))
        }
    }

    internal class FeedbackResultHandler<T> constructor(private val view: View, private val activity: FlipboardActivity, private val userSession: UserSession) : e_2<T> {
        override fun accept(p1: T) {
            onFeedbackResult(p1 as UserSession.ItemFeedback)
        }

        fun onFeedbackResult(feedback: UserSession.ItemFeedback) {
            when (feedback.reason) {

                UserSession.FeedbackReason.DISINTEREST,
                UserSession.FeedbackReason.OFF_TOPIC,
                UserSession.FeedbackReason.REPORT_PAYWALL -> SnackbarHelper.show(view, activity, R.string.thank_you_feedback, null)

                UserSession.FeedbackReason.FLAGGED_ITEM -> SnackbarHelper.show(view, activity, R.string.hidden_item_text_marked_inappropriate, null)

                UserSession.FeedbackReason.MUTED_ITEM -> {
                    val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), feedback.item.sourceDomain)
                    val subtitle = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), feedback.item.sourceDomain)
                    // Offers an undo that unmutes the source again
                    DialogBuilder.create(activity, title, subtitle).apply {
                        setHint(R.string.hint_flip_directions_dismiss)
                        setPositiveButton(R.string.undo_button, UnmuteSourceAction(userSession, feedback))
                    }.show()
                }

                else -> Unit
            }
        }
    }

    internal class ItemFlagsCallback constructor(private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : (Boolean, Boolean) -> Unit {
        override fun invoke(p1: Boolean, p2: Boolean) {
            setFlags(p1, p2)
        }

        fun setFlags(publicGroups: Boolean, showMute: Boolean) {
            flagged.element = publicGroups
            muted.element = showMute
        }
    }

    internal class SubsectionToggleCallback constructor(private val selectedLinks: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            setSubsectionSelected(p1)
        }

        fun setSubsectionSelected(isChecked: Boolean) {
            if (isChecked) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    internal class ObjectionableReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportObjectionable(p1)
        }

        fun reportObjectionable(it: ActionListItemViewHolder) {
            showItemOptionsFor(activity, item, section, referrer, "objectionable", "objectionable")

        }
    }

    internal class SectionFlagsCallback constructor(private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : (Boolean, Boolean) -> Unit {
        override fun invoke(p1: Boolean, p2: Boolean) {
            setFlags(p1, p2)
        }

        fun setFlags(publicGroups: Boolean, showMute: Boolean) {
            flagged.element = publicGroups
            muted.element = showMute
        }
    }

    internal class SubsectionRemovalHandler<T> constructor(private val actionSheet: ActionSheet, private val versionRef: Ref.IntRef, private val boardIdRef: Ref.ObjectRef<String>, private val links: List<FeedSectionLink>, private val link: FeedSectionLink, private val activity: FlipboardActivity, private val sections: MutableSet<Section>, private val selectedLinks: MutableSet<FeedSectionLink>) : e_2<T> {
        override fun accept(p1: T) {
            onBoardsLoaded(p1 as BoardsResponse)
        }

        fun onBoardsLoaded(boardsResponse: BoardsResponse) {
            actionSheet.setLoading(false)
            // Only boards with both a board id and a remote id can match the link
            boardsResponse.results.filter { it.boardId?.isNotEmpty() ?: false && it.remoteid.isNotEmpty() }.firstOrNull { it.remoteid == link.remoteid }?.let { section ->
                versionRef.element = section.version
                boardIdRef.element = section.boardId
                links.forEach { link ->
                    if (section.subsections.any { it.remoteid == link.remoteid }) {
                        val title = link.title
                        actionSheet.addItem(addToggleOption(activity, actionSheet, title.formatHashPrefix(), R.string.remove_button, R.string.undo_button, onToggle = SubsectionToggleCallback(selectedLinks, link)))
                    } else {
                        addSectionFollowOptionFor(activity, actionSheet, sections, link)
                    }
                }
            }
        }
    }

    internal class NsfwReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportNsfw(p1)
        }

        fun reportNsfw(it: ActionListItemViewHolder) {
            showItemOptionsFor(activity, item, section, referrer, "nsfw", "nsfw")
        }
    }

    internal class OffensiveReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportOffensive(p1)
        }

        fun reportOffensive(it: ActionListItemViewHolder) {
            showItemOptionsFor(activity, item, section, referrer, "offensive", "offensive")
        }
    }

    internal class IntrusiveAdReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportIntrusiveAd(p1)
        }

        fun reportIntrusiveAd(it: ActionListItemViewHolder) {
            showItemOptionsFor(activity, item, section, referrer, "intrusiveads", "intrusive_ad", false)
        }
    }

    internal class UnmuteSourceAction constructor(private val userSession: UserSession, private val feedback: UserSession.ItemFeedback) : () -> Unit {
        override fun invoke() {
            userSession.unmuteSourceDomains(listOf(feedback.item.sourceDomain))
            userSession.itemFeedbackBus.post(UserSession.ItemFeedback(UserSession.FeedbackReason.UNMUTED_SOURCE, feedback.item))
        }
    }

    internal class SectionToggleCallback constructor(private val sections: MutableSet<Section>, private val section: Section) : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            setSectionSelected(p1)
        }

        fun setSectionSelected(isChecked: Boolean) {
            if (isChecked) {
                sections.add(section)
            } else {
                sections.remove(section)
            }
        }
    }

    internal class ReportItemAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            reportItem(p1)
        }

        fun reportItem(it: ActionListItemViewHolder) {
            showInfringementDialogFor(activity, item, section, referrer)
        }
    }

    internal class SectionLoadCallback<T> constructor(private val actionSheet: ActionSheet, private val boardIdRef: Ref.ObjectRef<String>, private val section: Section, private val versionRef: Ref.IntRef, private val links: List<FeedSectionLink>, private val activity: FlipboardActivity, private val item: FeedItem, private val selectedLinks: MutableSet<FeedSectionLink>, private val unselectedLinks: MutableSet<FeedSectionLink>, private val sections: MutableSet<Section>, private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : e_2<T> {
        override fun accept(p1: T) {
            onSectionLoaded(p1 as BoardsResponse)
        }

        fun onSectionLoaded(response: BoardsResponse) {
            actionSheet.setLoading(false)
            val tocSection = response.results.firstOrNull()
            boardIdRef.element = section.boardId
            versionRef.element = tocSection?.version ?: 0
            addSectionOptions(links, activity, actionSheet, item, selectedLinks, unselectedLinks, sections, flagged, muted, versionRef.element != -1 && boardIdRef.element != null)
        }
    }

    internal class SectionLinkOpenAction constructor(private val activity: FlipboardActivity, private val referrer: String?) : (ValidSectionLink) -> Unit {
        override fun invoke(p1: ValidSectionLink) {
            openSectionLink(p1)
        }

        fun openSectionLink(it: ValidSectionLink) {
            LinkRouter.fromSectionLink(it).launch(activity, referrer)
        }
    }

    internal class ToggleDialogAction constructor(private val onConfirmed: (Boolean, Boolean) -> Unit) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(p1: ActionListItemViewHolder) {
            onDialogConfirmed(p1)
        }

        fun onDialogConfirmed(it: ActionListItemViewHolder) {
            onConfirmed.invoke(true, false)
        }
    }
}
