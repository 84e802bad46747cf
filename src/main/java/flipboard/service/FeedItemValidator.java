/*
 * Decides whether a feed item is fit to show, and keeps process-wide counters of web content
 * served from local caches. validate tries a fixed order of type checks. The first check an item
 * fails logs a warning, optionally reports the serialized item as an exception, and returns false.
 * Group, native-ad, activity and status items recurse through isValid into their children,
 * referenced item or original. The counters are static atomics that FlipboardWebViewClient
 * increments; submitUsageStats drains them, resetting each pair to zero as it reports it.
 */
package flipboard.service;

import app.ads2.CrashlyticsLogger;

import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import serialization.BinaryDecoder;

import app.util.StringUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FeedItemValidator {
    public static final List<String> validItemTypes = StringUtils.listOf("post", "status", "image", "video", "album", "audio",
            "section", "selreDex");

    public static final List<String> pageboxTypes = StringUtils.listOf("pageboxList", "pageboxGrid",
            "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel",
            "pageboxCompleteProfile");

    /**
     * Count and byte total of non-image responses served from cache. The counters are atomic
     * because cache hits can add to them while submitUsageStats is reading and clearing them.
     */
    public static final AtomicInteger preloadedDataCount = new AtomicInteger();
    public static final AtomicLong preloadedDataBytes = new AtomicLong();
    /**
     * Same pair for responses whose MIME type starts with image.
     */
    public static final AtomicInteger sharedImageCount = new AtomicInteger();
    public static final AtomicLong sharedImageBytes = new AtomicLong();

    /**
     * Unwraps one level. An activity item yields the item it refers to, which may be null.
     * Anything else, including null, comes back unchanged.
     */
    public static FeedItem resolveActivityItem(FeedItem feedItem) {
        return (feedItem != null && feedItem.isActivityItem()) ? feedItem.getRefersTo() : feedItem;
    }

    /**
     * An empty status still passes when findOriginal yields a different item that validates. The
     * identity check matters: if an item were its own original, isValid would re-enter the status
     * branch and recurse without end.
     */
    private static boolean hasValidOriginal(FeedItem feedItem) {
        FeedItem originalItem = feedItem.findOriginal();
        return originalItem != feedItem && isValid(originalItem);
    }

    /**
     * Public entry point, always with crash reporting on. Nested checks on children, referenced
     * items and originals also go through here, so they report their own failures too.
     */
    public static boolean isValid(FeedItem feedItem) {
        return validate(feedItem, true);
    }

    /**
     * Each branch pairs a type test with a failure test. An item falls through every branch it
     * passes and is accepted only at the final else. The group branch is the exception: it returns
     * its own verdict, so groups never reach the null-child check below.
     */
    private static boolean validate(FeedItem feedItem, boolean logError) {
        //check for null
        if (feedItem == null) {
            return false;
        }
        //check for empty status
        if (feedItem.isStatus() &&
                feedItem.getPlainText() == null &&
                (feedItem.getUrls() == null || feedItem.getUrls().isEmpty()) &&
                !hasValidOriginal(feedItem)) {
            // Reached only with no plain text, no URLs and no valid original. logError controls
            // only the crash report; the warning is written either way.
            FlipLog.MAIN.warn("Got empty status update");
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("empty_status"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        }
        //check for invalid post item
        else if (feedItem.isPost() &&
                (feedItem.getStrippedTitle() == null || feedItem.getStrippedTitle().isEmpty()) &&
                (feedItem.getStrippedExcerptText() == null || feedItem.getStrippedExcerptText().isEmpty())) {
            FlipLog.MAIN.warn("Got invalid post item");
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_post_item"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        }
        //check for empty image
        else if (feedItem.isImage() &&
                feedItem.getAvailableImage() == null) {
            FlipLog.MAIN.warn("Got empty image");
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("empty_image"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        }
        //check for invalid video
        else if (feedItem.isVideo() &&
                feedItem.getCustomizerVideoUrl() == null &&
                feedItem.getVideoUrl() == null) {
            FlipLog.MAIN.warn("Got invalid video");
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_video"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        }
        //check for invalid section link
        else if (feedItem.isSection() &&
                feedItem.getDetailSectionLink() == null) {
            FlipLog.MAIN.warn("Got invalid section link");
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("empty_section_link"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        } else if (feedItem.isNativeAd() && !isValid(feedItem.getRefersTo())) {
            FlipLog.MAIN.warn("Got invalid native ad");
            return false;
        } else if (feedItem.isSelreDex() && !isValidSelreDex(feedItem)) {
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_section_cover_item"), BinaryDecoder.serialize(feedItem));
            }
            FlipLog.MAIN.warn("Got invalid section cover item");
            return false;
        } else if (feedItem.isActivityItem() && !isValid(feedItem.getRefersTo())) {
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_activity_item"), BinaryDecoder.serialize(feedItem));
            }
            FlipLog.MAIN.warn("Got invalid section cover item");
            return false;
        }else if (feedItem.isAlbum() && (feedItem.getItems() == null || feedItem.getItems().isEmpty())) {
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_album_item"), BinaryDecoder.serialize(feedItem));
            }
            FlipLog.MAIN.warn("Got invalid album item");
            return false;
        } else if (feedItem.isGroup()) {
            // A group needs at least one child. The loop stops at the first nested group and
            // otherwise ANDs each child's result. Because &= does not short-circuit, every invalid
            // child is checked and reports on its own. Example: children [valid post, null] give
            // true, then true & false, so the group is invalid.
            boolean isValid = (feedItem.getItems() != null && !feedItem.getItems().isEmpty());
            if (isValid) {
                for (FeedItem subItem : feedItem.getItems()) {
                    if (subItem != null && subItem.isGroup()) {
                        FlipLog.MAIN.warn("Got group item within group item");
                        isValid = false;
                        break;
                    }
                    isValid &= isValid(subItem);
                }
            }
            if (!isValid && logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("invalid_franchise_item"), BinaryDecoder.serialize(feedItem));
                FlipLog.MAIN.warn("Got invalid franchise item");
            }
            return isValid;
        } else if (feedItem.getItems() != null && feedItem.getItems().contains(null)) {
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("null_child_item"), BinaryDecoder.serialize(feedItem));
            }
            FlipLog.MAIN.warn("Got item with sub items containing null");
            return false;
        } else if (feedItem.isActivityItem() && feedItem.getRefersTo() == null) {
            if (logError) {
                CrashlyticsLogger.logException(new IllegalArgumentException("activity_item_null_refersTo"), BinaryDecoder.serialize(feedItem));
            }
            return false;
        } else {
            return true;
        }
    }

    static boolean isValidSelreDex(FeedItem item) {
        // Starting from the type test makes the method false for any non-selreDex item. It then
        // also requires a section whose remoteid is non-null.
        boolean stringsAreValid = item.isSelreDex();

        // a section cover needs a section with a remote id
        stringsAreValid &= item.getSection() != null && item.getSection().remoteid != null;
        return stringsAreValid;
    }

    private static void submitCounters(UsageEvent.EventAction action, AtomicInteger count, AtomicLong bytes, String stylePage) {
        // getAndSet(0) reads and clears in one step, so an increment that arrives concurrently
        // lands in the next report instead of being lost. When the count is zero nothing is
        // submitted and the byte counter is not touched.
        int countValue = count.getAndSet(0);
        if (countValue > 0) {
            UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.general);
            event.set(UsageEvent.CommonEventData.display_style, stylePage);
            // The byte total goes in number_items and the response count in view_count.
            event.set(UsageEvent.CommonEventData.number_items, bytes.getAndSet(0));
            event.set(UsageEvent.CommonEventData.view_count, countValue);
            event.submit();
        }
    }

    public static void submitUsageStats() {
        // Both events go out with a null display style, one per counter pair, and only if that
        // pair saw any hits.
        submitCounters(UsageEvent.EventAction.use_preloaded_data, preloadedDataCount, preloadedDataBytes, null);
        submitCounters(UsageEvent.EventAction.share_image_data, sharedImageCount, sharedImageBytes, null);
    }
}
