/*
 * Shows a feed item's image full screen in a zoomable view, with its title, an optional gallery
 * title and an optional click-out button driven by the item's render hints. Ad metrics are logged
 * around a viewing interval: a display flag when the view is built and on each activity start, and
 * the viewed duration on each activity stop and on detach. viewStartTime is the shared state
 * between these steps and holds -1 while no interval is open. Mouse scroll zooms the image and
 * tapping the title expands or collapses it.
 */
package app.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.FeedAdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import io.reactivex.rxjava3.functions.Consumer;
import app.util.ActivityTracker;

import rx.LifecycleUtil;
public class ImageDetailView extends FrameLayout {
    private final FeedItem item;
    private final Section section;
    private final int maxTitleLines = 3;
    ImageViewTouch imageView;
    /**
     * elapsedRealtime at the start of the current viewing interval, or -1 when no interval is
     * open.
     */
    long viewStartTime = -1;
    String imageUrl;
    private String title;

    public ImageDetailView(Context context, Section section, FeedItem item) {
        super(context);
        this.item = item;
        this.section = section;
        // item is dereferenced here, so the constructor needs a non-null item.
        this.imageUrl = item.getLargestUrl();
        this.title = item.getTitle();
        setUpViews();
    }

    private void setUpViews() {
        setBackgroundColor(Color.BLACK);

        LayoutInflater.from(getContext()).inflate(R.layout.detail_item_image, this, true);
        imageView = findViewById(R.id.image);
        final TextView titleView = findViewById(R.id.title);
        final TextView galleryTitleView = findViewById(R.id.album_item_title);
        final Button button = findViewById(R.id.storyboard_album_item_button);
        final String clickOutButtonURL;

        titleView.setText(title);
        titleView.setMaxLines(maxTitleLines);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The image request is posted rather than run inline, so it starts on a later main-thread
        // pass after construction has finished.
        post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.with(getContext()).load(imageUrl).fitCenter().into(imageView);
            }
        });

        CustomizationsRenderHints itemRenderHints = item != null ? item.getItemRenderHints() : null;
        if (itemRenderHints != null) {
            String galleryTitle = itemRenderHints.getGalleryTitle();
            if (!TextUtils.isEmpty(galleryTitle)) {
                galleryTitleView.setText(galleryTitle);
                galleryTitleView.setVisibility(View.VISIBLE);
            }

            String clickOutButtonText = itemRenderHints.getClickOutButtonText();
            clickOutButtonURL = itemRenderHints.getClickOutButtonURL();
            // The button is shown and wired only when both the text and the URL are non-empty;
            // otherwise it keeps the visibility set by the layout.
            if (!TextUtils.isEmpty(clickOutButtonText) && !TextUtils.isEmpty(clickOutButtonURL)) {
                button.setText(clickOutButtonText);
                button.setOnClickListener(v -> {
                    Ad ad = item.getFlintAd();
                    // With a Flint ad and a section, the link opens through the ad manager and
                    // click tracking is logged; the cast needs the hosting context to be a
                    // FlipboardActivity. Otherwise the URL handler is tried with source
                    // "advertisement", and only when it returns false is a plain ACTION_VIEW
                    // intent started.
                    if (ad != null && section != null) {
                        FeedAdManager.openAdLink((FlipboardActivity) getContext(), section, ad, clickOutButtonURL);
                        FeedAdManager.logAdClick(ad.click_tracking_urls, ad);
                    } else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutButtonURL), "advertisement", null)) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutButtonURL)));
                    }
                });
                button.setVisibility(View.VISIBLE);
            }
        }
        // The display metric and the start time are recorded here, which opens the first viewing
        // interval.
        reportDisplayed();

        viewStartTime = android.os.SystemClock.elapsedRealtime();
        imageView.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                boolean handled = false;
                // Only ACTION_SCROLL is handled. Scrolling up multiplies the scale by 1.2, and
                // scrolling down divides it but clamps at the minimum scale: from 2.0, up gives
                // 2.4 and down gives about 1.67; from a minimum of 1.0, down gives 0.83, which is
                // clamped back to 1.0. Zooming in has no upper clamp here.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    float newScale;
                    if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f) {
                        newScale = imageView.getScale() * 1.2f;
                    } else {
                        newScale = imageView.getScale() / 1.2f;
                        newScale = Math.max(imageView.getMinScale(), newScale);
                    }
                    imageView.zoomTo(newScale, 50);
                    handled = true;
                }
                return handled;
            }
        });

        titleView.setOnClickListener(v -> {
            // Expanded or collapsed state is read from the current max line count: when it is 3
            // the title expands to unlimited lines with no ellipsis, and otherwise it collapses
            // back to 3 lines ending in an ellipsis.
            if (titleView.getMaxLines() == maxTitleLines) {
                titleView.setEllipsize(null);
                titleView.setMaxLines(Integer.MAX_VALUE);
            } else {
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setMaxLines(maxTitleLines);
            }
        });

    }

    /**
     * Logs the display flag only when the item, its metric values and the display entry are all
     * present.
     */
    void reportDisplayed() {
        if (item != null && item.getMetricValues() != null && item.getMetricValues().getDisplay() != null) {
            FeedAdManager.logAdMetricFlag(item.getMetricValues().getDisplay(), null, false, false);
        }
    }

    /**
     * report how long the item being viewed
     **/
    void reportViewed() {
        // Duration is the time since viewStartTime, measured with the same elapsedRealtime clock.
        if (item != null && item.getMetricValues() != null && item.getMetricValues().getViewed() != null) {
            FeedAdManager.logAdMetricWithCount(item.getMetricValues().getViewed(), android.os.SystemClock.elapsedRealtime() - viewStartTime, null, null, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The subscription lasts until this view detaches. Stopped closes the interval by
        // reporting and setting -1, and Started reopens it with a fresh display report and start
        // time.
        ActivityTracker.INSTANCE.getEvents()
                .compose(LifecycleUtil.untilDetached(this))
                .subscribe(new Consumer<ActivityTracker.ActivityEvent>() {
                    @Override
                    public void accept(final ActivityTracker.ActivityEvent e) {
                        if (e instanceof ActivityTracker.ActivityEvent.Stopped) {
                            reportViewed();
                            viewStartTime = -1;
                        } else if (e instanceof ActivityTracker.ActivityEvent.Started) {
                            reportDisplayed();
                            viewStartTime = android.os.SystemClock.elapsedRealtime();
                        }
                    }
                });
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Skipped when a Stopped event has already closed the interval, so that the same time is
        // not reported twice.
        if (viewStartTime >= 0) {
            reportViewed();
        }
        super.onDetachedFromWindow();
    }

    /**
     * imageView is assigned during construction, so this can be called any time after the
     * constructor.
     */
    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener singleTapListener) {
        imageView.setSingleTapListener(singleTapListener);
    }
}
