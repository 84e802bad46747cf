/*
 * Builds analytics usage events for ads, feed items, sections, widgets, hints, pageboxes and video
 * playback, and submits most of them itself. Ad events start from buildAdEvent. Item events start
 * from createItemEvent, which the enter, viewed, playback and quartile paths extend by setting
 * more fields on the returned event. The builder methods return an unsubmitted event, so the
 * caller must submit it. The submit methods build the event and send it at once; the ad paths hand
 * that work to a callback or a scheduled action. The object keeps no state of its own, and
 * quartile progress lives in an array that the caller owns.
 */
package app.usage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.collection.arrayMapOf
import app.ads2.CrashlyticsLogger
import app.ads2.isPhantomFollow
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util.StringFormatter
import ads.AdHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.ConfigHolder
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Common point of creation for many events types where multiple parts of the app need to create the same events.
 */
object UsageEventFactory {

    /**
     * Sets the ad fields shared by click and inventory events. The event is typed flint when
     * flint_ad_id is present and gam otherwise. Optional fields such as franchise and line item
     * are set only when they are non-null, so they stay absent rather than null.
     */
    private fun buildAdEvent(action: UsageEvent.EventAction, ad: Ad): UsageEvent {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.ad)
        // order_id is attached only for flint ads; gam events never carry it.
        if (ad.flint_ad_id != null) {
            event.set(UsageEvent.CommonEventData.order_id, ad.orderId)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flint)
        } else {
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
        }
        ad.franchiseId?.let {
            event.set(UsageEvent.CommonEventData.franchise_id, it)
        }
        event.set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
        event.set(UsageEvent.CommonEventData.item_id, ad.queryId)
        event.set(UsageEvent.CommonEventData.refer_url, ad.click_value)
        event.set(UsageEvent.CommonEventData.section_id, ad.sectionId)
        ad.lineItemId?.let {
            event.set(UsageEvent.CommonEventData.line_item_id, it)
        }
        return event
    }

    /**
     * Starts from the shared item event with category item and action enter, then overwrites some
     * fields. createItemEvent sets target_id last to its null associatedService, and this method
     * replaces it with the topic tag.
     */
    @JvmStatic
    fun createItemEnterEvent(item: FeedItem, section: Section?, navFrom: String?, displayStyleOverride: String?, positionInRoundUpCarousel: Int, isItemPromoted: Boolean): UsageEvent {
        val event = createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null, positionInRoundUpCarousel = positionInRoundUpCarousel)
        event.set(UsageEvent.CommonEventData.target_id, item.topicSectionLink?.topicTag)
        if (item.isSection) {
            event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // display_style from createItemEvent is replaced only when an override is given. A null
        // override keeps the style derived from the item.
        if (displayStyleOverride != null) {
            event.set(UsageEvent.CommonEventData.display_style, displayStyleOverride)
        }
        // An item counts as promoted if the caller says so or if it is a sponsored storyboard.
        if (isItemPromoted || item.isSponsoredStoryboard) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }
        // view_count holds the item's index in the section. It is skipped when there is no section
        // or the index is negative.
        val indexOfItem = section?.indexOfItem(item)
        if (indexOfItem != null && indexOfItem >= 0) {
            event.set(UsageEvent.CommonEventData.view_count, indexOfItem)
        }
        if (item.isPhantomFollow == true) {
            event.set(UsageEvent.CommonEventData.phantom_follow, true)
        }

        return event
    }

    /**
     * Fills the fields that every item-scoped event shares: section identity, item identity and
     * type, magazine attribution, ad or section ranking data, server properties and the source
     * list. positionInRoundUpCarousel uses -1 to mean that it is absent, so page_num is written
     * only for other values. target_id is set last, which means any caller wanting a different
     * target_id must set it after this returns.
     */
    @JvmStatic
    fun createItemEvent(
            eventCat: UsageEvent.EventCategory,
            action: UsageEvent.EventAction,
            section: Section?,
            item: FeedItem,
            associatedService: String?,
            positionInRoundUpCarousel: Int = -1
    ): UsageEvent {
        val event = UsageEvent.create(action, eventCat)
        section?.let {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            event.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
            event.set(UsageEvent.CommonEventData.type, section.usageType)
        }
        event.set(UsageEvent.CommonEventData.url, item.sourceURL)
        event.set(UsageEvent.CommonEventData.item_id, item.id)

        // A "section" item reports the most specific feed type it has. It tries the linked
        // section's feedType, then the item's feedType, then falls back to the literal type
        // "section".
        val feedType = if ("section" == item.type) {
            item.section?.feedType ?: item.feedType ?: item.type
        } else {
            item.type
        }
        event.set(UsageEvent.CommonEventData.item_type, feedType)
        event.set(UsageEvent.CommonEventData.display_style, item.detailViewDisplayStyle)
        if (positionInRoundUpCarousel != -1) {
            event.set(UsageEvent.CommonEventData.page_num, positionInRoundUpCarousel)
        }
        event.set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)

        // Magazine attribution comes only from referring items. An item with no referrers gets no
        // piped, magazine_id or magazine_list fields.
        val referredByItems = item.referredByItems
        if (referredByItems != null) {
            // Find the submag if user came from one.
            val magItem = referredByItems.find { it.sectionLinks?.any { sectionLink -> sectionLink.isMagazine } == true }
            // Add a list of any magazines the item is linked to.
            val magList = referredByItems
                .fold(mutableListOf<FeedSectionLink>()) { acc, link1 ->
                    acc += link1.sectionLinks ?: emptyList()
                    // Links on the referrer's original flip are merged in with its own links.
                    // toSet then removes duplicates and keeps the order in which they were first
                    // seen. For example, referrers linking m1 and then m1 and m2 give "m1,m2".
                    acc += link1.originalFlip?.sectionLinks ?: emptyList()
                    acc
                }
                .filter(FeedSectionLink::isMagazine)
                .map { it.remoteid }
                .toSet()

            // magItem is the first referrer that has any magazine link. Only that referrer decides
            // piped and magazine_id, even when later referrers also link magazines.
            if (magItem != null) {
                if (magItem.piped) {
                    event.set(UsageEvent.CommonEventData.piped, true)
                }
                // Set magazine_id only if the item is a submag.
                magItem.sectionLinks?.firstOrNull { it.isMagazine }?.remoteid?.let {
                    if (it.isNotEmpty()) {
                        event.set(UsageEvent.CommonEventData.magazine_id, it)
                    }
                }
            }
            // magazine_list is joined with a bare comma and no space, and it is omitted when no
            // magazine links were found.
            if (magList.isNotEmpty()) {
                event.set(UsageEvent.CommonEventData.magazine_list, StringFormatter.join(",", magList))
            }
        }

        val flintAd = item.flintAd
        // Flint ad details are attached only to item-category events. Section-category events with
        // a section take the section's fields instead, and ad_id is written only when sortIndex is
        // positive.
        if (eventCat == UsageEvent.EventCategory.item && flintAd != null) {
            event.set(UsageEvent.CommonEventData.ad_id, flintAd.ad_id)
            event.set(UsageEvent.CommonEventData.ad_type, getAdType(flintAd))
            if (section != null) {
                event.set(UsageEvent.CommonEventData.referring_section_id, section.remoteId)
            }
        } else if (eventCat == UsageEvent.EventCategory.section && section != null) {
            if (section.sortIndex > 0) {
                event.set(UsageEvent.CommonEventData.ad_id, section.sortIndex)
            }
            event.set(UsageEvent.CommonEventData.ad_type, section.sectionName)
            event.set(UsageEvent.CommonEventData.referring_section_id, section.sectionDescription)
        }
        event.set(UsageEvent.CommonEventData.server_properties, item.findAdditionalUsage())
        if (item.paywall) {
            event.set(UsageEvent.CommonEventData.paywall, true)
        }

        event.set(UsageEvent.CommonEventData.source, buildSourceList(item))
        // associatedService is written even when it is null. That is why the enter, viewed,
        // playback and quartile callers all pass null here and set target_id themselves afterwards
        // when they need it.
        event.set(UsageEvent.CommonEventData.target_id, associatedService)

        return event
    }

    /**
     * number_items counts the current user's magazines at the time of the call. This needs
     * FlipboardManager.instance and its current user to be available.
     */
    @JvmStatic
    fun createTapFlipEvent(feedType: String?, navFrom: String): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_flip, UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.magazines.size)
        event.set(UsageEvent.CommonEventData.type, feedType)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        return event
    }

    /**
     * The checks run in order of precedence: full page first, then a native ad with an item, then
     * the ad's own ad_type. Within a native ad, a group item wins over a section item. For
     * example, a native ad whose item is both a group and a section gives "promoted_franchise".
     */
    @JvmStatic
    fun getAdType(ad: Ad): String {
        if (ad.isFullPage) {
            return "full_page"
        } else if (ad.isNative && ad.item != null) {
            return when {
                ad.item.isGroup -> "promoted_franchise"
                ad.item.isSection -> "promoted_magazine"
                else -> "promoted_item"
            }
        } else {
            return ad.ad_type
        }
    }

    /**
     * Marks the navigation source as "widget" before the tap event is built, then submits it. The
     * widget type and tap type come from the intent extras and may be null.
     */
    @JvmStatic
    fun submitWidgetEvent(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        FlipboardManager.instance.navFrom = "widget"
        val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE))
                .set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE))
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.item_id, itemId)
        // Partner and URL fields are set only when the tapped item is known.
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                    .set(UsageEvent.CommonEventData.url, item.sourceURL)
        }
        event.submit()
        // The widget markers are removed only after the event is submitted. A later pass over the
        // same intent therefore no longer sees these extras.
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE)
        intent.removeExtra("extra_opened_from_widget")
    }

    /**
     * A null ad does nothing, so no click event is ever built from a null ad.
     */
    @JvmStatic
    fun submitAdClick(ad: Ad?) {
        ad?.let {
            buildAdEvent(UsageEvent.EventAction.click, it).submit()
        }
    }

    /**
     * The inventory event is built and submitted inside the callback that receives the ad
     * availability result as isSuccess. It is therefore submitted once that result arrives, not
     * when this method returns.
     */
    @JvmStatic
    fun submitAdInventory(ad: Ad, impression: String, adEventInfo: FeedAdManager.AdEvent2?, context: Context) {
        AdHelper.observeAdAvailable(context).subscribeOnIoThread().observeOnMainThread().doOnNext { isSuccess ->
            val event = buildAdEvent(UsageEvent.EventAction.inventory, ad)
            if (adEventInfo != null) {
                event.set(UsageEvent.CommonEventData.imp_event, adEventInfo.key)
            }
            event.set(UsageEvent.CommonEventData.display_style, ad.displayStyle())
            // flip_count is the ad's position minus one. For example, position 3 gives flip_count
            // 2.
            event.set(UsageEvent.CommonEventData.flip_count, ad.position - 1)
            event.set(UsageEvent.CommonEventData.method, ad.impressionReason)
            event.set(UsageEvent.CommonEventData.page_num, ad.placementIndex)
            event.set(UsageEvent.CommonEventData.time_spent, ad.loadingTime)
            event.set(UsageEvent.CommonEventData.imp_type, impression)
            event.set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
            ad.franchiseType?.also { event.set(UsageEvent.CommonEventData.franchise_type, it) }
            ad.adDrift?.also { event.set(UsageEvent.CommonEventData.number_items, it) }
            (ad.item?.imageUrl ?: ad.item?.refersTo?.imageUrl)?.also { event.set(UsageEvent.CommonEventData.event_url, it) }
            event.set(UsageEvent.CommonEventData.success, if (isSuccess) 1 else 0)
            event.submit()
        }.subscribe()
    }

    /**
     * Events that have no impressionReason are sampled. Math.random() returns a value from 0 up to
     * but not including 1, and it is compared with the config percentage scaled by 0.01. At 10
     * percent the threshold is 0.1, so about one in ten is kept. Events that have an
     * impressionReason are always sent.
     */
    @JvmStatic
    fun submitAdPlacement(section: Section, pageNum: Int, flipCount: Int, numberItems: Int?, ad: Ad) {
        // Filter out some ad_placement events
        if (ad.impressionReason == null && Math.random() > ConfigHolder.getConfig().adPlacementUsageEventPercentToLog * 0.01) {
            // Early return without sending the event.
            return
        }
        // Everything below runs inside the scheduled action, so the event is submitted after this
        // method returns and not during the call.
        FlipboardManager.instance.scheduleAction {
            val event = UsageEvent.create(UsageEvent.EventAction.ad_placement, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            event.set(UsageEvent.CommonEventData.type, section.usageType)
            event.set(UsageEvent.CommonEventData.page_num, pageNum)
            event.set(UsageEvent.CommonEventData.flip_count, flipCount)
            numberItems?.also { event.set(UsageEvent.CommonEventData.number_items, it) }
            // getAdvertisingIdInfo blocks and can throw. Any exception is logged and the event is
            // still submitted, just without a success field.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.context)
                if (adInfo != null) {
                    // success records the limit-ad-tracking setting here: 1 when it is enabled and
                    // 0 otherwise. It does not record whether placement succeeded.
                    event.set(UsageEvent.CommonEventData.success, if (adInfo.isLimitAdTrackingEnabled) 1 else 0)
                }
            } catch (e: Exception) {
                CrashlyticsLogger.logException(e)
            }
            event.set(UsageEvent.CommonEventData.display_style, ad.displayStyle())
            event.set(UsageEvent.CommonEventData.time_spent, ad.loadingTime)
            // target_id and method are set only when the section's ad hints include a GAM ad unit.
            section.meta.adHints?.gamAdUnit?.also {
                event.set(UsageEvent.CommonEventData.target_id, it.unit_id)
                event.set(UsageEvent.CommonEventData.method, ad.impressionReason)
            }
            event.submit()
        }
    }

    /**
     * Submits an item enter event and a Firebase Analytics "view_item" event.
     */
    @JvmStatic
    fun submitViewItem(item: FeedItem, section: Section?, navFrom: String?, displayStyle: String?, webviewUserAgent: String?, positionInRoundUpCarousel: Int = -1, isItemPromoted: Boolean = false) {
        // The enter event is submitted before the Firebase event is logged.
        createItemEnterEvent(item, section, navFrom, displayStyle, positionInRoundUpCarousel, isItemPromoted).submit(true)
        // item_id, source and webview_user_agent are put even when their values are null. Title
        // and type are added only when present.
        val fbEvent = Bundle()
        fbEvent.putString("item_id", item.id)
        fbEvent.putString("source", navFrom)
        item.title?.also { fbEvent.putString("item_name", it) }
        item.type?.also { fbEvent.putString("content_type", it) }
        fbEvent.putString("webview_user_agent", webviewUserAgent)
        FlipboardManager.instance.firebaseAnalytics.logEvent("view_item", fbEvent)
    }

    /**
     * Extends the shared item event with the results of a completed view. success, time_spent,
     * page_num, tap_count and promoted are written only when they carry a value. Their absence
     * therefore stands for false or zero instead of an explicit 0.
     */
    @JvmStatic
    fun submitItemViewed(item: FeedItem, section: Section?, isSuccess: Boolean, flipCount: Int, pageNum: Int, timeSpent: Long, navFrom: String?,
                         displayStyle: String?, isTapped: Boolean = false, positionInRoundUpCarousel: Int = -1, isPromoted: Boolean = false) {
        val event = createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null, positionInRoundUpCarousel = positionInRoundUpCarousel)
        if (item.isSection) {
            event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        if (isSuccess) {
            event.set(UsageEvent.CommonEventData.success, 1)
        }
        event.set(UsageEvent.CommonEventData.flip_count, flipCount)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)

        // A zero or negative timeSpent leaves time_spent unset. A positive pageNum overwrites any
        // carousel position that createItemEvent stored in page_num.
        if (timeSpent > 0) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        }

        if (pageNum > 0) {
            event.set(UsageEvent.CommonEventData.page_num, pageNum)
        }
        if (displayStyle != null) {
            event.set(UsageEvent.CommonEventData.display_style, displayStyle)
        }
        if (isTapped) {
            event.set(UsageEvent.CommonEventData.tap_count, 1)
        }

        if (isPromoted) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }

        val indexOfItem = section?.indexOfItem(item)
        if (indexOfItem != null && indexOfItem >= 0) {
            event.set(UsageEvent.CommonEventData.view_count, indexOfItem)
        }
        if (item.isPhantomFollow == true) {
            event.set(UsageEvent.CommonEventData.phantom_follow, true)
        }
        event.submit(true)
    }

    /**
     * Returns an unsubmitted section event, so the caller sets any extra fields and submits it.
     * server_properties comes from the section's extras and stays unset when they are null.
     */
    fun createSectionEvent(eventCat: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, eventCat)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
        event.set(UsageEvent.CommonEventData.ad_type, section.sectionName)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.sectionDescription)
        event.set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverride)
        event.set(UsageEvent.CommonEventData.type, section.usageType)
        if (section.sortIndex > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.sortIndex)
        }
        // Process the map of server properties present on the section
        section.extras?.also { event.set(UsageEvent.CommonEventData.server_properties, it) }
        return event
    }

    /**
     * Builds one map per referring item, holding the referrer's user and service. Every map also
     * repeats the viewed item's own userid and service under the original_ keys. Null fields are
     * left out rather than stored as null. The result is null when the item has no referrers and
     * empty when it has zero.
     */
    fun buildSourceList(item: FeedItem): List<Map<String, Any?>>? {
        return item.referredByItems?.map { refItem ->
            val source = arrayMapOf<String, Any?>()
            if (refItem.userid != null) {
                source.put("id", refItem.userid)
            }
            if (refItem.service != null) {
                source.put("service_id", refItem.service)
            }
            if (item.userid != null) {
                source.put("original_id", item.userid)
            }
            if (item.service != null) {
                source.put("original_service_id", item.service)
            }
            source
        }
    }

    fun submitPageboxDisplay(sectionId: String?, displayStyle: String, type: String, feedItem: FeedItem, pageNum: Int) {
        // number_items is the count of the feed item's children. It is null when the item has no
        // items list.
        UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.number_items, feedItem.items?.size)
                .set(UsageEvent.CommonEventData.page_num, pageNum)
                .submit()
    }

    fun submitHint(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, hintType)
        event.set(UsageEvent.CommonEventData.method, userType)
        event.submit()
    }

    /**
     * Unlike submitHint, a tap always carries success 1.
     */
    fun submitHintTap(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint_tap, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, hintType)
        event.set(UsageEvent.CommonEventData.method, userType)
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    /**
     * view_count here is the roundup position passed in, not the item's index in the section.
     */
    fun submitStoryRoundupEnter(section: Section, item: FeedItem, position: Int) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.partner_id, section.partnerId)
                .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                .set(UsageEvent.CommonEventData.nav_from, "story_roundup")
                .set(UsageEvent.CommonEventData.view_count, position)
                .submit()
    }

    /**
     * Builds the display event directly instead of going through createItemEvent. Its source is
     * therefore a single map built from the primary item's original, not the per-referrer list
     * from buildSourceList.
     */
    fun submitItemDisplayed(section: Section, item: FeedItem, navFrom: String, isStoryRoundup: Boolean, isPromoted: Boolean, timeSpent: Long, itemIdsForMagazineList: Collection<String>) {
        val primaryItem = item.primaryItem
        val original = primaryItem.findOriginal()
        val sourceList = mapOf("id" to original.id, "service_id" to original.service)
        val event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        if (item.isSection) {
            event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        if (isStoryRoundup) {
            event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.story_roundup)
        } else {
            event.set(UsageEvent.CommonEventData.display_style, item.detailViewDisplayStyle)
        }
        item.flipAttributionItem?.magazineSectionLink?.also {
            event.set(UsageEvent.CommonEventData.magazine_id, it.remoteid)
        }
        if (item.primaryItem.piped) {
            event.set(UsageEvent.CommonEventData.piped, true)
        }
        event.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
                .set(UsageEvent.CommonEventData.server_properties, item.findAdditionalUsage())

        // The fallback here goes from the section's feedType straight to item.type. It does not
        // try item.feedType the way createItemEvent does.
        val feedType = if ("section" == item.type) {
            item.section?.feedType ?: item.type
        } else {
            item.type
        }
        if (isPromoted || item.isSponsoredStoryboard) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }

        if (item.paywall) {
            event.set(UsageEvent.CommonEventData.paywall, true)
        }

        event.set(UsageEvent.CommonEventData.item_type, feedType)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.url, item.sourceURL)
                .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
        // Discovery-module items replace the section's usage type with discovery_module and also
        // report how many child items they hold.
        if (item.isDiscoMod) {
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.discovery_module)
            event.set(UsageEvent.CommonEventData.number_items, item.items?.size)
        } else {
            event.set(UsageEvent.CommonEventData.type, section.usageType)
        }
        event.set(UsageEvent.CommonEventData.source, sourceList)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)

        // joinToString with its default separator produces a comma followed by a space, for
        // example "a, b".
        if (itemIdsForMagazineList.isNotEmpty()) {
            event.set(UsageEvent.CommonEventData.magazine_list, itemIdsForMagazineList.joinToString { it })
        }

        // section is non-null here, so only a negative index causes view_count to be skipped.
        val indexOfItem = section.indexOfItem(item)
        if (indexOfItem >= 0) {
            event.set(UsageEvent.CommonEventData.view_count, indexOfItem)
        }

        if (item.isPhantomFollow == true) {
            event.set(UsageEvent.CommonEventData.phantom_follow, true)
        }

        event.submit(true)
    }

    fun submitPlayback(item: FeedItem, section: Section?, timeSpent: Long, index: Int, viewCount: Int, method: String?, isTapped: Boolean, isPreroll: Boolean, navFrom: String, reason: UsageEvent.PrerollReason?) {
        // number_items encodes the index as a percentage in steps of 25 for indexes 0 to 4, so
        // index 2 gives 50. Any index outside that range gives -1.
        val event = createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, item, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.number_items, if (index in 0..4) index * 25 else -1)
                .set(UsageEvent.CommonEventData.view_count, viewCount)
        if (method != null) {
            event.set(UsageEvent.CommonEventData.method, method)
        }
        event.set(UsageEvent.CommonEventData.tap_count, if (isTapped) 1 else 0)
                .set(UsageEvent.CommonEventData.preroll_ad, isPreroll)
        // A non-null reason overwrites the method set just above, so the preroll reason takes
        // precedence over method.
        if (reason != null) {
            event.set(UsageEvent.CommonEventData.method, reason)
        }
        event.submit(true)
    }


    /**
     * Reports each playback quartile at most once, and the caller-owned array records which
     * quartiles have already been sent. The array needs at least five entries, and
     * QuartileEventData needs at least five entries indexed by quarter, because percent 100 gives
     * index 4.
     */
    fun submitQuartile(item: FeedItem, section: Section?, percent: Int, usageFiredQuartileMetrics: BooleanArray, navFrom: String) {
        // Out-of-range percentages are ignored and leave the array unchanged.
        if (percent !in 0..100) {
            return
        }
        // Integer division maps a percentage to a quartile index: 0 to 24 gives 0, 60 gives 2 and
        // 100 gives 4.
        val quarter = percent / 25
        // Walk back from the reached quartile until one that has already been reported.
        val indexesToFire = (quarter downTo 0).takeWhile { !usageFiredQuartileMetrics[it] }
        // Indexes are sent from highest to lowest, and each is marked before its event is built.
        // For example, with [true,false,false,false,false] and percent 60, quartiles 2 and then 1
        // are sent. Walking down stops at the first quartile already sent, so an unsent quartile
        // below a sent one is never reported by later calls.
        for (index in indexesToFire) {
            usageFiredQuartileMetrics[index] = true
            val qEvent = createItemEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.quartile,
                    section,
                    item,
                    null)
            qEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            // The quartile is chosen by its position in QuartileEventData, so the order of that
            // enum decides which value each index reports.
            qEvent.set(UsageEvent.CommonEventData.method, UsageEvent.QuartileEventData.entries[index])
            qEvent.submit(true)
        }
    }

    // ---- the names other classes use for the builders above

    @JvmStatic
    @JvmOverloads
    fun create(eventCat: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem,
               associatedService: String?, positionInRoundUpCarousel: Int = -1): UsageEvent =
        createItemEvent(eventCat, action, section, item, associatedService, positionInRoundUpCarousel)

    @JvmStatic
    @JvmOverloads
    fun createEvent(eventCat: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem,
                    associatedService: String?, positionInRoundUpCarousel: Int = -1): UsageEvent =
        createItemEvent(eventCat, action, section, item, associatedService, positionInRoundUpCarousel)

    @JvmStatic
    fun createUsageEvent(eventCat: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem,
                         associatedService: String?): UsageEvent =
        createItemEvent(eventCat, action, section, item, associatedService)

    @JvmStatic
    fun createEvent(eventCat: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        createSectionEvent(eventCat, action, section)

    @JvmStatic
    fun forSection(feedType: String?, navFrom: String): UsageEvent = createTapFlipEvent(feedType, navFrom)

    @JvmStatic
    fun createItemFlipEvent(feedType: String?, navFrom: String): UsageEvent = createTapFlipEvent(feedType, navFrom)

    @JvmStatic
    fun createFlipEvent(feedType: String?, navFrom: String): UsageEvent = createTapFlipEvent(feedType, navFrom)

    @JvmStatic
    fun createComposeEvent(feedType: String?, navFrom: String): UsageEvent = createTapFlipEvent(feedType, navFrom)

    @JvmStatic
    fun trackStoryClick(section: Section, item: FeedItem, position: Int) = submitStoryRoundupEnter(section, item, position)

    @JvmStatic
    fun nameForAd(ad: Ad): String = getAdType(ad)

    @JvmStatic
    fun adClicked(ad: Ad?) = submitAdClick(ad)

    @JvmStatic
    fun adImpression(ad: Ad, impression: String, adEventInfo: FeedAdManager.AdEvent2?, context: Context) =
        submitAdInventory(ad, impression, adEventInfo, context)

    @JvmStatic
    fun logAdPlacement(section: Section, pageNum: Int, flipCount: Int, numberItems: Int?, ad: Ad) =
        submitAdPlacement(section, pageNum, flipCount, numberItems, ad)
}
