package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

import base.BaseModel;

/**
 * An ad the ad server (flint) hands out: its item, type, tracking URLs and pacing, and for full-page
 * image ads the assets (one per size) with their tap hot spots and buttons. The ad slot logic
 * fills in the placement fields (page, position, timing) while the ad waits to be shown.
 */
public class Ad extends BaseModel {
    /** An unshown ad is thrown away after this long. */
    public static final long EXPIRY_MS = 30 * 60 * 1000L;

    public String ad_type;
    public String sub_type;
    public String ad_id;
    public String flint_ad_id;
    public String flint_bidder;
    public FeedItem item;
    public List<Asset> assets;
    public ButtonInfo button_info;
    public VideoInfo video_info;
    public AdMetricValues metric_values;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public List<String> click_tracking_urls;
    public List<String> deeplink_clicks;
    public List<VendorVerification> vendor_verification_scripts;
    public List<CompanionAds> companion_ads;
    public DfpCompanionAd dfp_companion_ad;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    public String flcpm;
    public boolean opensdk_preembedded;
    public long ttl;

    // ad-server reporting values
    public String orderId;
    public String lineItemId;
    public String franchiseId;
    public String franchiseType;
    public String queryId;
    public String click_value;
    public String sectionId;
    public String mediationAdapterClassName;

    // placement state, set on the client
    public transient boolean impressionLogged;
    public transient String impressionReason;
    public transient long loadingTime;
    public transient boolean gamOmStarted;
    public transient boolean isLoadMore;
    public transient int position;
    public transient Integer placementIndex;
    public transient Integer adDrift;
    private transient int page = -1;
    private transient long time;

    public Ad() {
    }

    public boolean isNative() {
        return "native".equals(ad_type);
    }

    public boolean isNoAd() {
        return "no-ad".equals(ad_type);
    }

    /** An Ad Manager (DFP) ad whose media is a video. */
    public boolean isDfpVideoAd() {
        return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
    }

    public boolean isVast() {
        return item != null && item.VAST != null;
    }

    /** A full-page ad: an image ad (assets) or an item laid out on a page of its own. */
    public boolean isFullPage() {
        return !isNative() && !isNoAd();
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Whether the ad waited too long (its ttl in seconds, or [EXPIRY_MS]) since it was received. */
    public boolean isExpired(long now) {
        long maxAge = ttl > 0 ? ttl * 1000L : EXPIRY_MS;
        return time > 0 && now - time > maxAge;
    }

    /**
     * The asset that fits a view of width x height best: the smallest one that covers the view,
     * or else the largest. With [allowLetterbox], assets that may be letterboxed count as fitting.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowLetterbox) {
        if (assets == null || assets.isEmpty()) {
            return null;
        }
        Asset best = null;
        Asset largest = null;
        for (Asset asset : assets) {
            if (largest == null || asset.width * asset.height > largest.width * largest.height) {
                largest = asset;
            }
            boolean covers = asset.width >= width && asset.height >= height;
            if ((covers || (allowLetterbox && asset.allowLetterbox)) &&
                    (best == null || asset.width * asset.height < best.width * best.height)) {
                best = asset;
            }
        }
        return best != null ? best : largest;
    }

    /** One image of a full-page ad, at one size. */
    public static class Asset extends BaseModel {
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public List<HotSpot> hot_spots;
        public transient Drawable drawable;

        /** Scale that makes the asset cover a view of viewWidth x viewHeight (center crop). */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            return Math.max(viewWidth / (float) width, viewHeight / (float) height);
        }

        /** Where [hotSpot] lies on the screen once the asset is scaled by [scale] and centered in the view. */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scale, int viewWidth, int viewHeight) {
            float offsetX = (viewWidth - width * scale) / 2f;
            float offsetY = (viewHeight - height * scale) / 2f;
            return new RectF(offsetX + hotSpot.x * scale, offsetY + hotSpot.y * scale,
                    offsetX + (hotSpot.x + hotSpot.width) * scale, offsetY + (hotSpot.y + hotSpot.height) * scale);
        }
    }

    /** A tappable area of an asset (in asset pixels) and where it leads. */
    public static class HotSpot extends BaseModel {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /** The buttons shown over a full-page ad. */
    public static class ButtonInfo extends BaseModel {
        public List<Button> buttons;
        public boolean disable_gradient;
    }

    /** A button over a full-page ad. */
    public static class Button extends BaseModel {
        public String text;
        public String icon_url;
        public String click_url;
        public String color;
        public boolean video_supported;

        /** The button's color (#rrggbb), white when absent or invalid. */
        public int getColor() {
            if (color != null) {
                try {
                    return Color.parseColor(color.startsWith("#") ? color : "#" + color);
                } catch (IllegalArgumentException e) {
                    // fall through
                }
            }
            return Color.WHITE;
        }
    }

    /** The video of a video ad. */
    public static class VideoInfo extends BaseModel {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }

    /** A DFP ad shown on its own page next to this ad. */
    public static class DfpCompanionAd extends BaseModel {
        public Ad ad;
    }
}
