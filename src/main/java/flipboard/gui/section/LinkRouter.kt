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
import flipboard.service.User
import app.usage.UsageEventFactory

/**
 * Builds the Intent that opens a Section.
 */
class LinkRouter private constructor(private val section: Section) {

    fun buildIntent(context: Context, navFrom: String, feedType: String? = null, title: String? = null, service: String? = null, hideHeader: Boolean = false, configure: ((intent: Intent) -> Unit)? = null): Intent {
        val id: String = section.getRemoteId()
        val startIntent: Intent
        // Services the user has no account for go through the login screen first
        if (FlipboardManager.getInstance().isServiceKnown(id) && !FlipboardManager.getInstance().getCurrentUser().hasAccountForService(id)) {
            startIntent = Intent(context, ServiceLoginActivity::class.java)
                .putExtra("service", id)
                .putExtra("extra_usage_login_opened_from", navFrom)
        } else {
            startIntent = SectionActivity.createIntent(context, id, navFrom, feedType, title, service, hideHeader)
            if (context is FlipboardActivity && !context.launchedByFlipboard) {
                startIntent.putExtra("launched_by_flipboard_activity", false)
            }
            configure?.invoke(startIntent)
        }
        return startIntent
    }

    fun start(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    fun startWithTitle(context: Context, navFrom: String, feedType: String?, title: String?) {
        startActivity(context, navFrom, feedType, title)
    }

    fun startActivity(context: Context, navFrom: String, feedType: String? = null, title: String? = null, service: String? = null, hideHeader: Boolean = false, configure: ((intent: Intent) -> Unit)? = null) {
        val intent = buildIntent(context, navFrom, feedType, title, service, hideHeader, configure)
        context.startActivity(intent)
    }

    companion object Factory {

        private fun applyReferrer(section: Section, referringAd: Ad?, referringSection: Section?) {
            if (referringAd != null) {
                section.setSortIndex(referringAd.ad_id)
                section.setSectionName(UsageEventFactory.nameForAd(referringAd))
                if (referringSection != null) {
                    section.setSectionDescription(referringSection.getRemoteId())
                }
                section.setAdMetrics(referringAd.getMetricValues())
            }
        }

        @JvmStatic
        fun fromSectionLink(sectionLink: ValidSectionLink, referringAd: Ad? = null, referringSection: Section? = null): LinkRouter {
            val section: Section = Section.fromSectionLink(sectionLink)
            applyReferrer(section, referringAd, referringSection)
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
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
        fun fromFeedLinkWithReferrer(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): LinkRouter {
            val link: ValidSectionLink = sectionLink.toValidSectionLink()!!
            return fromSectionLink(link, referringAd, referringSection)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): LinkRouter {
            val user: User = FlipboardManager.getInstance().getCurrentUser()
            var section: Section? = user.findSectionById(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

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
            if (user.findSectionById(section.getRemoteId()) == null) {
                user.addHiddenSection(section)
            }
            return LinkRouter(section)
        }

        @JvmStatic
        fun fromSectionId(sectionId: String): LinkRouter {
            return fromSectionIdWithUsage(sectionId)
        }

        @JvmStatic
        fun fromSectionIdWithDetails(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): LinkRouter {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl)
        }

        @JvmStatic
        fun fromSectionIdWithReferrer(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): LinkRouter {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl, referringAd, referringSection)
        }

        @JvmStatic
        fun fromSectionIdWithUsage(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null, referringAd: Ad? = null, referringSection: Section? = null, additionalUsage: Map<String?, Any?>? = null): LinkRouter {
            val section: Section = FlipboardManager.getInstance().getCurrentUser()
                .getSectionById(sectionId, feedType, title, service, imageUrl, false)
            applyReferrer(section, referringAd, referringSection)
            section.setExtras(additionalUsage)
            return LinkRouter(section)
        }

        fun fromSidebarAndItems(sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem> = emptyList()): LinkRouter {
            val section: Section? = FlipboardManager.getInstance().getCurrentUser().findSectionById(sectionId)
            return fromSection(section ?: Section(sectionId, feedType, title, items, sidebar))
        }
    }
}
