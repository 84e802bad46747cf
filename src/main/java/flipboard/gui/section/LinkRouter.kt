/*
 * Turns section references (links, search results, table-of-contents entries, drawer items, ids
 * and existing sections) into a launcher bound to one Section, then builds and starts the Intent
 * that shows it. The factory methods resolve the section against the current user. Several of them
 * look it up by id and, when nothing matches, create one and add it as a hidden section; the link
 * and id factories let the user object get or add it instead. Ad referrer data may then be stamped
 * onto the section. Every launch path on the instance goes through buildIntent, which picks the
 * login screen or the section screen.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession as User
import app.usage.UsageEventFactory

/** The name part of the app uses for [SectionLauncher]. */
typealias LinkRouter = SectionLauncher

/**
 * Builds the Intent that opens a Section.
 */
class SectionLauncher private constructor(private val section: Section) {

    /**
     * Both branches use the section's remoteId as the target. The login branch carries only that
     * id and navFrom, so navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections and
     * configure take effect only on the section branch.
     */
    fun buildIntent(context: Context, navFrom: String, navFromSectionId: String? = null, navFromItemId: String? = null, itemIdToOpen: String? = null, closeOtherSections: Boolean = false, configure: ((intent: Intent) -> Unit)? = null): Intent {
        val id: String = section.remoteId
        val startIntent: Intent
        // Services the user has no account for go through the login screen first
        if (FlipboardManager.getInstance().isServiceKnown(id) && !FlipboardManager.getInstance().getCurrentUser().hasAccountForService(id)) {
            startIntent = Intent(context, ServiceLoginActivity::class.java)
                .putExtra("service", id)
                .putExtra("extra_usage_login_opened_from", navFrom)
        } else {
            startIntent = SectionActivity.createIntent(context, id, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections)
            // The extra is only ever written as false, and only when the caller is a
            // FlipboardActivity that was not itself launched by Flipboard; in every other case it
            // is absent.
            if (context is FlipboardActivity && !context.launchedByFlipboard) {
                startIntent.putExtra("launched_by_flipboard_activity", false)
            }
            // configure runs last, so it can overwrite any extra set above.
            configure?.invoke(startIntent)
        }
        return startIntent
    }

    /**
     * start, launch, navigate and openLink behave the same: each starts the section with navFrom
     * and every other argument at its default.
     */
    fun start(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    fun launch(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    fun navigate(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    /** Opens the section; [itemIdToOpen] is an item of it to open right away. */
    @JvmOverloads
    fun open(context: Context, navFrom: String, navInfo1: String? = null, navInfo2: String? = null, subtitle: String? = null, extras: (Intent.() -> Unit)? = null) {
        // The subtitle argument is passed to buildIntent as itemIdToOpen. The nav-info extras are
        // added only when non-null, and the caller's extras block runs after them, so it can
        // replace them. All of this happens inside configure, so none of it applies when the login
        // screen is chosen.
        context.startActivity(buildIntent(context, navFrom, itemIdToOpen = subtitle) { intent ->
            if (navInfo1 != null) intent.putExtra("extra_nav_info_1", navInfo1)
            if (navInfo2 != null) intent.putExtra("extra_nav_info_2", navInfo2)
            extras?.invoke(intent)
        })
    }

    fun openLink(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    /** The intent that opens this section, coming from the item [navFromItemId] of the section [navFromSectionId]. */
    fun buildIntentForLink(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?): Intent {
        return buildIntent(context, navFrom, navFromSectionId, navFromItemId)
    }

    fun startWithTitle(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?) {
        startActivity(context, navFrom, navFromSectionId, navFromItemId)
    }

    fun startActivity(context: Context, navFrom: String, navFromSectionId: String? = null, navFromItemId: String? = null, itemIdToOpen: String? = null, closeOtherSections: Boolean = false, configure: ((intent: Intent) -> Unit)? = null) {
        val intent = buildIntent(context, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections, configure)
        context.startActivity(intent)
    }

    /**
     * The companion keeps no state of its own. Each factory reads the current user from
     * FlipboardManager at call time, so the section it resolves depends on who is signed in at
     * that moment.
     */
    companion object Factory {

        /** Callers reach the factory methods also as `SectionLauncher.factory.fromX(...)`. */
        @JvmStatic
        val factory: Factory
            get() = this

        /**
         * Does nothing without an ad. With one, the ad id becomes the sort index when it parses as
         * an Int: "42" gives 42, while null or "4a" give 0. The description is set to the
         * referring section's remoteId only when that section is given, and the ad's metric values
         * are always copied over.
         */
        private fun applyReferrer(section: Section, referringAd: Ad?, referringSection: Section?) {
            if (referringAd != null) {
                section.setSortIndex(referringAd.ad_id?.toIntOrNull() ?: 0)
                section.setSectionName(UsageEventFactory.nameForAd(referringAd))
                if (referringSection != null) {
                    section.setSectionDescription(referringSection.remoteId)
                }
                section.setAdMetrics(referringAd.getMetricValues())
            }
        }

        @JvmStatic
        fun fromSectionLink(sectionLink: ValidSectionLink, referringAd: Ad? = null, referringSection: Section? = null): LinkRouter {
            // The user object returns an existing or newly added section, and the referrer data is
            // then written onto whichever section it returns.
            val section: Section = FlipboardManager.getInstance().getCurrentUser().getOrAddSectionFromLink(sectionLink)
            applyReferrer(section, referringAd, referringSection)
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromSectionLink(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            return fromFeedLinkWithReferrer(sectionLink, referringAd, referringSection)
        }

        /** Opens [launcher] coming from the item [itemId] of the section [sectionId]. */
        @JvmStatic
        fun launchSectionLink(launcher: SectionLauncher, context: Context, navFrom: String, sectionId: String?, itemId: String?) {
            launcher.startActivity(context, navFrom, sectionId, itemId)
        }

        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
            // The lookup key is remoteid.toString(). When no section matches, a new Section built
            // from the drawer item is added to the user as hidden before the launcher wraps it.
            var section: Section? = user.findSectionById(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): LinkRouter {
            return fromFeedLinkWithReferrer(sectionLink)
        }

        @JvmStatic
        fun createSectionLauncherFromFeedLink(sectionLink: FeedSectionLink): SectionLauncher = fromFeedLink(sectionLink)

        @JvmStatic
        fun fromFeedLinkWithReferrer(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): LinkRouter {
            // The !! throws NullPointerException when toValidSectionLink returns null, so callers
            // must pass a link it can convert.
            val link: ValidSectionLink = sectionLink.toValidSectionLink()!!
            return fromSectionLink(link, referringAd, referringSection)
        }

        fun fromItem(searchResultItem: SearchResultItem): SectionLauncher = fromSearchResult(searchResultItem)

        fun fromSearchResult(searchResultItem: SearchResultItem): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
            // This uses the same lookup-or-add-hidden steps as fromContentDrawerItem, keyed by the
            // search result's remoteid as a string.
            var section: Section? = user.findSectionById(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromTocSection(tocSection: TocSection): SectionLauncher = fromToc(tocSection)

        @JvmStatic
        fun forTocSection(tocSection: TocSection): SectionLauncher = fromToc(tocSection)

        @JvmStatic
        fun fromToc(tocSection: TocSection): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
            var section: Section? = user.findSectionById(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromSection(section: Section): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
            // The given section is added only when no section with its remoteId is found. If
            // another instance already exists it stays in place, and the launcher still wraps the
            // section passed in.
            if (user.findSectionById(section.remoteId) == null) {
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

        /**
         * fromSectionId, fromRemoteId, the id-taking startActivity, fromSectionIdWithDetails and
         * fromSectionIdWithReferrer all end in fromSectionIdWithUsage.
         */
        @JvmStatic
        fun fromSectionId(sectionId: String): LinkRouter {
            return fromSectionIdWithUsage(sectionId)
        }

        @JvmStatic
        fun fromRemoteId(remoteId: String): SectionLauncher = fromSectionId(remoteId)

        /** The launcher of the section [sectionId]; callers then launch it. */
        @JvmStatic
        fun startActivity(sectionId: String): SectionLauncher = fromSectionId(sectionId)

        @JvmStatic
        fun fromSectionIdWithDetails(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String? = null): LinkRouter {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl)
        }

        @JvmStatic
        fun fromSectionIdWithReferrer(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): LinkRouter {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl, referringAd, referringSection)
        }

        /**
         * Service defaults to "flipboard" only here. fromSectionIdWithDetails and
         * fromSectionIdWithReferrer always pass their service argument, so a null from them
         * reaches getSectionById as null.
         */
        @JvmStatic
        fun fromSectionIdWithUsage(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageURL: String? = null, referringAd: Ad? = null, referringSection: Section? = null, additionalUsage: Map<String, Any>? = null): LinkRouter {
            val section: Section = FlipboardManager.getInstance().getCurrentUser()
                .getSectionById(sectionId, feedType, title, service, imageURL, false)
            applyReferrer(section, referringAd, referringSection)
            // This runs after the referrer is applied and is called even when additionalUsage is
            // null, so that null goes straight to the section.
            section.setExtras(additionalUsage)
            return LinkRouter(section)
        }

        fun fromSidebarAndItems(sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem> = emptyList()): LinkRouter {
            // A section already found by id is reused, and its items and sidebar are left as they
            // are. Only when none exists is a new Section built from the title, items and sidebar,
            // which fromSection then adds as hidden.
            val section: Section? = FlipboardManager.getInstance().getCurrentUser().findSectionById(sectionId)
            return fromSection(section ?: Section(sectionId, feedType, title, items, sidebar))
        }
    }
}
