/*
 * A feed tile that shows one ad from a FeedAdManager ad slot as a full-size image, with tappable
 * hot spots and an optional button group. bindAd stores the slot and sets up the buttons, and bind
 * stores the item and section and starts vendor verification. Each layout change posts bindAsset,
 * which picks the asset for the current size, maps its hot spots to view rectangles and loads its
 * image. Touch releases inside a hot spot either launch the ad video or open the click link.
 * resetTracking starts counting registry events for this ad, and onViewFinished logs the viewed
 * metric with that count and stops counting.
 */
package flipboard.gui.section.item;

import app.ads.NativeAdSession;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;

import app.ads2.VideoIntentFactory;
import ads.VisibilityHelper;

import app.util.ColorUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.FeedAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.palette.graphics.Palette;
import app.util2.AndroidUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import flipboard.gui.CarouselPage;

import rx.DisposableObserver;
import viewutil.ViewUtils;

public class AdItemView extends FrameLayout implements FeedItemView, CarouselPage, VisibilityHelper.Listener {
    FLMediaView mediaView;
    private AdButtonGroup buttonGroup;
    private FeedItem feedItem;
    /**
     * Keys are hot spot rectangles in this view's coordinates, built in bindAsset for the current
     * width and height. The map is null when the asset has no hot spots, so no tap can match.
     */
    private Map<RectF, Ad.HotSpot> hotSpotMap;
    private Ad.Asset asset;
    /**
     * Set on ACTION_DOWN, so only an ACTION_UP that follows a down on this view can trigger a hot
     * spot.
     */
    private boolean pressed;
    private FeedAdManager.AdSlot adBundle;
    private List<String> clickTrackingUrls;
    private Ad.VideoInfo videoInfo;
    private Section section;
    /**
     * Counts registry events for this exact Ad instance since the last resetTracking.
     * onViewFinished reads it.
     */
    private AtomicInteger viewedCount = new AtomicInteger(0);
    private Disposable adSubscription;
    private Ad ad;
    private final VisibilityHelper visibilityHelper = new VisibilityHelper(this);
    /**
     * Stays null unless the ad slot's ad carries vendor verification scripts.
     */
    private NativeAdSession verificationSession = null;
    /**
     * Created once, the first time a drawable asset is shown, and reused after that.
     */
    private ImageView drawableImage;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Event coordinates are relative to this view, as the rectangles are. When rectangles overlap,
     * the first one found in ArrayMap iteration order wins.
     */
    private Ad.HotSpot findHotSpot(MotionEvent event) {
        if (hotSpotMap != null) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpotMap.entrySet()) {
                if (entry.getKey().contains(event.getX(), event.getY())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public boolean onViewportChanged(boolean visible) {
        // The visibility helper drives the onViewFinished callback. The visible flag is passed
        // back unchanged.
        visibilityHelper.onViewportChanged(visible);
        return visible;
    }

    @Override
    public void onViewFinished(long viewDurationMs) {
        // ad must already be set by bindAsset or setVideoInfo, or this throws.
        final AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            int count = viewedCount.get();
            // A count of 0 is sent as null, so 0 views reports null and 3 views reports 3.
            FeedAdManager.logAdMetricWithCount(metricValues.getViewed(), viewDurationMs, null, count == 0 ? null : count, false);
        }

        if (verificationSession != null) {
            // The session is released and then recreated from the slot, so the next viewing gets a
            // fresh session.
            verificationSession.release();
            startVerification();
        }

        // Disposing stops viewedCount from changing until resetTracking subscribes again.
        if (adSubscription != null) {
            adSubscription.dispose();
            adSubscription = null;
        }
    }

    /**
     * Picks the asset for the current size, maps its hot spots to screen rects and shows its image.
     */
    void bindAsset() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before the first layout the size is zero. onLayout calls this again once the bounds are
        // known.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        adBundle.updateAsset(viewWidth, viewHeight);
        // This is a reference comparison. Hot spots are rebuilt only when the slot switches to a
        // different asset, so relayouts at the same size keep the existing map.
        if (asset != adBundle.asset) {
            asset = adBundle.asset;
            ad = adBundle.ad;
            if (asset.hot_spots != null) {
                // One scale factor, based on the whole view, is applied to every hot spot.
                final float scaleFactor = asset.getScaleFactor(viewWidth, viewHeight);
                hotSpotMap = new ArrayMap<>(asset.hot_spots.size());
                for (Ad.HotSpot hotSpot : asset.hot_spots) {
                    hotSpotMap.put(asset.getHotspotScreenRectF(hotSpot, scaleFactor, viewWidth, viewHeight), hotSpot);
                }
            } else {
                hotSpotMap = null;
            }
        }

        // The image is loaded again on every call, even when the asset did not change.
        if (asset != null) {
            if (asset.url != null) {
                ImageLoader.with(getContext())
                        .load(asset.url)
                        .into(mediaView);
            } else if (asset.drawable != null) {
                // The scale type is fixed by the allowLetterbox flag of the first drawable asset.
                // Later drawable assets reuse this view with that scale type.
                if (drawableImage == null) {
                    drawableImage = new ImageView(getContext());
                    if (asset.allowLetterbox) {
                        drawableImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        drawableImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    addView(drawableImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    // The added image would otherwise cover the buttons.
                    buttonGroup.bringToFront();
                }
                drawableImage.setImageDrawable(asset.drawable);

                if (asset.drawable instanceof BitmapDrawable) {
                    // Background color taken from the image, dark gray as fallback.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) asset.drawable;
                    int defaultColor = AndroidUtils.getColorById(getContext(), R.color.gray_dark);
                    // With FIT_CENTER, this color fills the letterbox bars around the image.
                    int color = Palette.from(bitmapDrawable.getBitmap()).generate().getDominantColor(defaultColor);
                    drawableImage.setBackgroundColor(color);
                }
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section mainSection, Section section, FeedItem item) {
        this.feedItem = item;
        this.section = section;
        // startVerification reads adBundle, so bindAd must run before bind.
        startVerification();
        setTag(item);
    }

    public void bindAd(Section section, FeedAdManager.AdSlot adBundle) {
        this.adBundle = adBundle;
        Ad ad = adBundle.ad;
        // These ad-level URLs are used for any hot spot that has no click tracking URLs of its
        // own.
        clickTrackingUrls = ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.setButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adBundle.ad);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            // Ads without button info hide the group completely, so it takes no space.
            buttonGroup.setVisibility(View.GONE);
        }
    }

    public void startVerification() {
        // No session is created when the ad has no scripts. The field then keeps whatever value it
        // held before.
        if (adBundle.ad.vendor_verification_scripts != null) {
            verificationSession = NativeAdSession.Companion.create(getView(), getContext(), adBundle.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    public void resetTracking() {
        if (verificationSession != null) {
            // This restarts the existing session instead of creating a new one.
            verificationSession.close();
            verificationSession.start();
        }

        viewedCount.set(0);
        // Only events whose Ad is the same instance as this view's ad are counted.
        adSubscription = FeedAdManager.adRegistry.events().subscribeWith(new DisposableObserver<Ad>() {
            @Override
            public void onNext(Ad eventAd) {
                if (eventAd == ad) {
                    viewedCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity)getContext()).registerForContextMenu(this);
        mediaView = findViewById(R.id.image);
        buttonGroup = findViewById(R.id.ad_buttons);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        // Posted to the main thread so the hardware layer is set after inflation finishes.
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run () {
                ViewUtils.setHardwareLayer(mediaView, true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posting defers bindAsset until this layout pass is done, so getWidth and getHeight
        // return the new size.
        if (changed) {
            post(new Runnable() {
                public void run () {
                    bindAsset();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            break;
        case MotionEvent.ACTION_UP:
            if (pressed) {
                pressed = false;
                Ad.HotSpot hotSpot;
                // Hot spot taps are ignored while the manager reports another touch as active.
                if (!FlipboardManager.getInstance().hasTouchActive()
                        && null != (hotSpot = findHotSpot(event))) {
                    final List<String> trackingUrls;

                    if (hotSpot.click_tracking_urls != null) {
                        trackingUrls = hotSpot.click_tracking_urls;
                    } else {
                        trackingUrls = clickTrackingUrls;
                    }

                    // The video path takes priority over click_url. It needs videoInfo from
                    // setVideoInfo. The tap is consumed even when the video has no URL, in which
                    // case nothing is launched.
                    if (hotSpot.video_supported && videoInfo != null) {
                        AdMetricValues metricValues = ad.metric_values;
                        if (metricValues != null) {
                            FeedAdManager.logAdMetricFlag(metricValues.getTap_to_expand(), ad, true, false);
                        }
                        if (videoInfo.url != null) {
                            VideoIntentFactory.launchAdVideo(getContext(), videoInfo, section);
                        }
                        consumed = true;
                    } else if (hotSpot.click_url != null) {
                        // The context must be a FlipboardActivity.
                        FeedAdManager.openAdLink((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                        FeedAdManager.logAdClick(trackingUrls, ad);
                        consumed = true;
                    }
                }
                // When nothing was consumed, control falls through into the ACTION_CANCEL case.
                // pressed is cleared there, and the event then goes to the superclass.
                if (consumed) {
                    return true;
                }
            }
        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_MOVE:
        default:
            break;
        }
        // The superclass result is combined with the local result, so either one can consume the
        // event.
        consumed |= super.onTouchEvent(event);
        return consumed;
    }

    public void setVideoInfo(Ad ad) {
        // This replaces the ad that bindAsset set. bindAsset overwrites it again whenever the slot
        // switches to a new asset.
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
