/*
 * Builds usage events for flipping an item into a magazine and for starting magazine creation, and
 * converts the legacy magazine model into the data-layer Magazine. buildMagazineFlipEvent starts
 * from an item event made by UsageEventFactory, adds magazine fields and returns it unsubmitted,
 * so the caller must submit it. It does log the ad flip metric while building, though. Both event
 * builders read the current user's section count from FlipboardManager.
 */
package ads

import com.flipboard.data.models.Magazine
import flipboard.io.MagazineTimestampCache
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEventFactory
import util.MagazineIdParser

object MagazineUsage {
    fun buildMagazineFlipEvent(magazine: Magazine, isPromotedItem: Boolean, referUrl: String?, section: Section?, feedItem: FeedItem, navFrom: String, hasCaption: Boolean, mentionsSize: Int): UsageEvent =
        UsageEventFactory.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.flip,
            section,
            feedItem,
            null,
            -1
        ).apply {
            // The magazine id is parsed from magazineTarget, not taken from any id field.
            val magazineId = MagazineIdParser.parseMagazineId(magazine.magazineTarget)
            set(UsageEvent.CommonEventData.type,
                if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            set(UsageEvent.CommonEventData.magazine_name, magazine.title)
            set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory ?: "")
            set(UsageEvent.CommonEventData.magazine_id, magazineId)
            set(UsageEvent.CommonEventData.refer_url, referUrl)
            set(UsageEvent.CommonEventData.method,
                if (hasCaption) UsageEvent.EventDataMethod.with_caption else UsageEvent.EventDataMethod.without_caption)
            // promoted is only ever set to true; events for non-promoted items leave the field
            // out.
            if (isPromotedItem) {
                set(UsageEvent.CommonEventData.promoted, true)
            }
            // target_id is set only for section items whose section is non-null, and it takes that
            // section's remote id.
            if (feedItem.isSection && feedItem.section != null) {
                set(UsageEvent.CommonEventData.target_id, feedItem.section.remoteid)
            }
            set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.sections.size)
            set(UsageEvent.CommonEventData.tap_count, mentionsSize)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            // Only items that carry ad metric values log the flip metric, and the log runs each
            // time the event is built.
            feedItem.adMetricValues?.let {
                FeedAdManager.logAdMetricFlag(it.flip, feedItem.flintAd, true, false)
            }

            // here check if item is default magazine and then log it
            if (magazine.magazineIsDefault) {
                set(UsageEvent.CommonEventData.magazine_type, "default_" + magazine.title)
            }
        }

    /**
     * Unlike the flip event, this one is submitted at once. The magazine title goes into
     * section_id and the target into target_id, and nulls are passed through unchanged.
     */
    fun submitMagazineCreateEvent(magazineTitle: String?, magazineTarget: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.section_id, magazineTitle)
        event.set(UsageEvent.CommonEventData.target_id, magazineTarget)
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.sections.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /** [convertMagazine] for callers that pass the magazine. */
    @JvmName("convertMagazineOf")
    fun convertMagazine(magazine: flipboard.model.Magazine): Magazine? = magazine.convertMagazine()

    /**
     * Converts a [flipboard.model.Magazine] into a [com.flipboard.data.models.Magazine]
     */
    fun flipboard.model.Magazine.convertMagazine(): Magazine? {
        // Title and description fall back to empty strings. If remoteid, service, magazineTarget,
        // the visibility key or the author's userid is null, the whole conversion returns null.
        val title = this.title ?: ""
        val remoteId = this.remoteid ?: return null
        val description = this.description ?: ""
        val service = this.service ?: return null
        val magazineTarget = this.magazineTarget ?: return null
        // Prefers the image's small URL and falls back to imageURL, which may itself be null.
        val imageUrl = this.image?.smallURL ?: this.imageURL
        val magazineDateCreated = this.magazineDateCreated
        // The last-read time comes from MagazineTimestampCache, keyed by the target, not from the
        // source model.
        val magazineLastReadTimestamp = MagazineTimestampCache.getLastReadTime(magazineTarget)
        val magazineVisibility = this.magazineVisibility?.key ?: return null
        val magazineCategory = this.magazineCategory
        val magazineIsDefault = this.magazineIsDefault
        val authorId = this.author?.userid ?: return null
        val exchange = this.exchange

        // The arguments are positional, so their order must match the Magazine constructor.
        return Magazine(
            title,
            remoteId,
            service,
            magazineTarget,
            description,
            imageUrl,
            magazineDateCreated,
            magazineLastReadTimestamp,
            magazineVisibility,
            magazineCategory,
            magazineIsDefault,
            authorId,
            exchange
        )
    }
}
