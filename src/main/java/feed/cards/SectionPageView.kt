/*
 * Named function objects that adapt a SectionPageView or a PackageActionBar to callback
 * interfaces. The page-view adapters forward each call straight to the page, so every invocation
 * sees its current URLs, brand-safety keys, placed ads and refresh behavior rather than a stored
 * snapshot. The action-bar actions hold a section or link and resolve the activity from the view
 * only when invoked, then start a mute, report, share, options, block or navigation flow. The
 * closing singletons are stream helpers: two event filters, an error logger and a pass-through
 * mapper.
 */
package feed.cards

import app.ads2.ActionTracker
import app.ads2.CrashlyticsLogger
import flipboard.gui.section.GroupMagazineHelper
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import ads.ActionBarTracker
import ads.BrandSafetyTargetingKeys
import ads.MagazineActions
import ro.Consumer
import ro.EventFilter
import ro.Function2
import app.util.ActivityTracker
import java.util.TreeMap

/**
 * Recomputed on every invoke, so the result reflects the page at call time.
 */
private class NeighboringUrlsProvider(private val pageView: SectionPageView) : Function0<List<String>> {
    override fun invoke(): List<String> {
        return pageView.getNeighboringUrls()
    }
}

private class BrandSafetyKeysProvider(private val pageView: SectionPageView) : Function0<BrandSafetyTargetingKeys?> {
    override fun invoke(): BrandSafetyTargetingKeys? {
        return pageView.getBrandSafetyTargetingKeys()
    }
}

/**
 * Every ad holder delivered to this callback is handed to the page view's tryToPlaceAd.
 */
private class AdPlacementHandler(private val pageView: SectionPageView) : Function1<FLAdManager.AdHolder, Unit> {
    override fun invoke(ad: FLAdManager.AdHolder) {
        pageView.tryToPlaceAd(ad)
    }
}

/**
 * Returns the page view's own map, ordered by its Int keys because it is a TreeMap.
 */
private class PlacedAdsProvider(private val pageView: SectionPageView) : Function0<TreeMap<Int, FLAdManager.AdHolder>> {
    override fun invoke(): TreeMap<Int, FLAdManager.AdHolder> {
        return pageView.getPlacedAds()
    }
}

private class SimilarArticleInserter(private val pageView: SectionPageView) : Function1<FeedItem, Unit> {
    override fun invoke(similarArticle: FeedItem) {
        pageView.tryInsertSimilarArticle(similarArticle)
    }
}

private class MutedSourcesChangedHandler(private val pageView: SectionPageView) : Function0<Unit> {
    override fun invoke() {
        pageView.notifyMutedSourcesChanged()
    }
}

/**
 * Disabling the feed filter triggers a page refresh with false as the argument.
 */
private class FeedFilterDisableAction(private val pageView: SectionPageView) : Function0<Unit> {
    override fun invoke() {
        pageView.refresh(false)
    }
}

/**
 * The view may be null; the activity is looked up from it only when the action runs.
 */
private class LinkSectionAction(view: PackageActionBar?, link: FeedSectionLink) : Function0<Unit> {

    private val view: PackageActionBar?
    private val link: FeedSectionLink

    init {
        this.view = view
        this.link = link
    }

    override fun invoke() {
        SocialHelper.confirmMuteUser(ActionTracker.getActivity(view), link)
    }
}

/**
 * Asks GroupMagazineHelper to remove the current user from the section's contributors.
 */
private class SectionLaunchAction(view: PackageActionBar, section: Section) : Function0<Unit> {

    private val view: PackageActionBar
    private val section: Section

    init {
        this.view = view
        this.section = section
    }

    override fun invoke() {
        GroupMagazineHelper.tryRemoveSelfFromContributors(ActionTracker.getActivity(view), section)
    }
}

private class SectionAuthorAction(view: PackageActionBar, private val moduleName: String, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // The author username is read from section.meta at invoke time, not when the action is
        // built.
        SocialHelper.ModerationHelper.reportUser(ActionTracker.getActivity(view), moduleName, section.meta.authorUsername, section)
    }
}

private class MagazineSectionAction(view: PackageActionBar, section: Section) : Function0<Unit> {

    private val view: PackageActionBar
    private val section: Section

    init {
        this.view = view
        this.section = section
    }

    /**
     * Shares the first of the current user's magazines whose remoteid equals the section's remote
     * id, tagged "section_item"; if none matches, nothing happens.
     */
    override fun invoke() {
        val user = FlipboardManager.instance.getCurrentUser()
        for (magazine in user.magazines) {
            if (magazine.remoteid == section.getRemoteId()) {
                MagazineActions.shareMagazine(magazine, context, null, "section_item")
                break
            }
        }
    }

    /**
     * Evaluated on each access, so it uses the view's activity at that moment.
     */
    private val context
        get() = ActionTracker.getActivity(view)
}

private class SectionOverflowMenuAction(view: PackageActionBar?, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar?

    init {
        this.view = view
    }

    override fun invoke() {

        // Opens magazine options for the section, recording the overflow menu as the trigger and
        // "layout" as the source.
        MagazineActions.showMagazineOptions(
                ActionTracker.getActivity(view), section, true,
                UsageEvent.MethodEventData.overflow_menu, "layout")

    }
}

private class SectionSubscribeAction(private val section: Section, view: PackageActionBar) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // Toggles the block state of the section using the view's activity.
        SocialHelper.toggleBlock(section, ActionTracker.getActivity(view))

    }
}

private class SectionLayoutAction(view: PackageActionBar, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // Activity is resolved at click time and the flip is recorded with the "layout" source.
        val context = ActionTracker.getActivity(view)
        SectionActionDispatcher.dispatchFlipAction(SectionNavigationArgs(context,
                section, "layout"), SectionItemRequest.SectionTarget(section))
    }
}

private class SectionNavBarAction(view: PackageActionBar, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        val context = ActionTracker.getActivity(view)
        // Opens the section's share sheet tagged "layout_nav_bar".
        SectionActionDispatcher.dispatchShare(SectionNavigationArgs(context,
                section, "layout_nav_bar"), SheetOptions.SectionSheetOptions(section))
    }
}

private class NavBarLayoutToggle(view: PackageActionBar, private val section: Section) : Function1<Boolean, Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    /**
     * Forwards whether the nav bar is expanded along with the section and activity.
     */
    override fun invoke(navBarExpanded: Boolean) {
        ActionBarTracker.openFollowedTopic(ActionTracker.getActivity(view), section, "layout_nav_bar", navBarExpanded)
    }
}

/**
 * Passes only Stopped activity events; every other event type is dropped.
 */
private object SpecificEventFilter : EventFilter<ActivityTracker.ActivityEvent> {
    override fun test(activityEvent: ActivityTracker.ActivityEvent): Boolean {
        return activityEvent is ActivityTracker.ActivityEvent.Stopped
    }
}

private object ErrorLogger : Consumer<Throwable> {

    /**
     * Sends any stream error to CrashlyticsLogger with no extra message.
     */
    override fun accept(throwable: Throwable) {
        CrashlyticsLogger.logException(throwable, null)
    }
}

private object IdentityMapper : Function2<Any, Any> {

    /**
     * Returns its input unchanged, so mapped streams keep their events as they are.
     */
    override fun apply(event: Any): Any {
        return event
    }
}

private object ServiceInstanceFilter : EventFilter<Any> {
    /**
     * Lets through only SectionRequest instances.
     */
    override fun test(event: Any): Boolean {
        return event is SectionRequest
    }
}
