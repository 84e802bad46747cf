/*
 * Runs a full-screen slideshow of large photos drawn from the current user's cover-stories
 * section, cross-fading each new image over the last and then zooming or panning it, with the
 * item's title, author, reason and host shown over it. On attach it registers as an observer of
 * that section and rebuilds a shuffled list of eligible items, and it rebuilds again after every
 * finished section update. setActive starts the cycle when the page becomes active and
 * tears down images and animations when it leaves. showNextItem shows one item, and each animation
 * posts a delayed showNextItem, so the loop runs until paused is set. When nothing qualifies,
 * bundled drawables are cycled instead.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util2.AndroidUtils;
import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TextDisplay;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;
import observers.ResultObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import flipboard.gui.CarouselPage;
import app.util.SectionListener;
import app.util.UrlEncoder;

public class CoverPage extends RelativeLayout implements CarouselPage, SectionListener<Section, Section.UpdateType, Object> {
    static final FlipLog LOG = FlipLog.getLog("cover");


    /**
     * Filled only by resetCoverStories through collectItems, then shuffled; showNextItem walks it
     * in order and wraps around.
     */
    private final List<FeedItem> items = new ArrayList<FeedItem>();
    private FeedItem currentItem;
    private Section section;

    ViewGroup imageContainer;

    private View detailsView;
    private FLStaticTextView titleView;
    private ImageView authorAvatar;
    private TextDisplay authorName;
    private TextDisplay itemReason;
    private TextDisplay itemHost;
    private TextDisplay sourceNames;

    /**
     * Position in items, or in COVER_IMAGES when items is empty; it is incremented before use, so
     * after a reset to 0 with 3 items the order shown is 1, 2, 0.
     */
    private int imageIndex;
    /**
     * Counts showNextItem calls that passed the active and size check; it is only logged.
     */
    private int itemCount;

    private TimerTask advanceTask;

	/**
	 * True while the cycle is stopped; the delayed runnable in animateCoverImage checks it before
	 * advancing, and setActive restarts the cycle only when it is set.
	 */
	boolean paused;

	/**
	 * Incremented whenever the page is deactivated, so a delayed advance posted before that is ignored.
	 */
	private int cycleGeneration;

    /**
     * Fallback photos, cycled by imageIndex when no feed item qualifies.
     */
    private static final int [] COVER_IMAGES = {
        R.drawable.cover_beanhollow, R.drawable.cover_ggbridge, R.drawable.cover_whitesands
    };

    public CoverPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rejects items hidden from the cover, marked nsfw or refused by the item's own check, then
     * those whose original size is under 350 pixels on either side or whose available image is
     * missing or can't be shown full bleed; a 1200x300 item fails on height.
     */
    private boolean canShowOnCover(FeedItem item) {
        if (item.hideOnCover) {
            return false;
        }
        if (item.nsfw > 0) {
            return false;
        }
        if (!item.canShowOnCover()) {
            return false;
        }
        Image image = item.getAvailableImage();
        if (item.getOriginalWidth() < 350 || item.getOriginalHeight() < 350) {
            // image must be large enough to show
            return false;
        }
        if (image == null) {
            return false;
        }
        if (!image.canShowFullBleed()) {
            return false;
        }

		return true;
    }

    /**
     * Recurses through groups and albums so only leaf items become candidates. Each eligible leaf
     * is appended and its screen-sized image and author avatar are prefetched, so they are likely
     * cached when showNextItem loads them. Author names are taken from every leaf, eligible or
     * not, uppercased into the set so duplicates collapse.
     */
    private void collectItems(FeedItem item, Set<String> sources) {
        if (item.isGroup() || item.isAlbum()) {
            for (FeedItem child : item.getItems()) {
                collectItems(child, sources);
            }
        } else {
            if (canShowOnCover(item)) {
                items.add(item);
                // prime the pump
                String url = item.getBestUrl(FlipboardManager.getFlipboardManager().getScreenWidth(), FlipboardManager.getFlipboardManager().getScreenHeight());
                if (url != null) {
                    ImageLoader.newBuilder(getContext()).loadUrl(url).prefetch();
                }

                url = item.getAuthorImage() != null ? item.getAuthorImage().getImage() : null;
                if (url != null) {
                    ImageLoader.newBuilder(getContext()).loadUrl(url).prefetch();
                }
            }
            ItemFromServer sourceItem = item.getPrimaryItem();
            if (sourceItem.getAuthorDisplayName() != null) {
                sources.add(sourceItem.getAuthorDisplayName().toUpperCase());
            }
        }
    }

    /**
     * Remembered in animationType so animateCoverImage never runs two zooms in a row.
     */
    enum AnimationType {
        ZOOM,
        TRANSLATE_X,
        TRANSLATE_Y
    }

    /**
     * translateDirection flips after every pan, so consecutive pans on the same axis move opposite
     * ways.
     */
    enum Direction {
        NORMAL,
        OPPOSITE
    }

    private AnimationType animationType;
    private Direction translateDirection;

    /**
     * Builds one AnimationSet: a one-second fade-in, then after a one-second offset either a zoom
     * or a pan lasting duration. When the fade ends, every older child of imageContainer is
     * removed. A delayed runnable then calls showNextItem unless paused, which chains the
     * slideshow.
     */
    void animateCoverImage(final View imageView, Bitmap bitmap, Image image) {
        AnimationSet set = new AnimationSet(true);
        Animation fade = new AlphaAnimation(0, 1);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LOG.debug("fade STOP");
                        // The newest image was added last, so removing from the front leaves
                        // exactly that one child.
                        while (imageContainer.getChildCount() > 1) {
                            View view = imageContainer.getChildAt(0);
                            view.clearAnimation();
                            view.setVisibility(View.INVISIBLE);
                            imageContainer.removeView(view);
                        }
                    }
                });
            }
        });
        fade.setDuration(1000);

        set.addAnimation(fade);

        // Stays 0 for an empty bitmap, which makes diff equal the screen aspect and sends a pan
        // down the vertical branch.
        float imageAspect = 0;
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
		if (imageWidth > 0 && imageHeight > 0) {
            imageAspect = (float)imageWidth / imageHeight;
        }
        float screenAspect = (float)imageContainer.getMeasuredWidth() / (float)imageContainer.getMeasuredHeight();
        float diff = Math.abs(imageAspect - screenAspect);

        // Works out to the larger aspect ratio divided by the smaller, so it is at least 1; a
        // 1080x1920 container (0.5625) with a 1600x900 bitmap (1.778) gives about 3.16.
        float scaleFactor;
        if (screenAspect > imageAspect) {
            scaleFactor = (float) imageHeight / imageWidth * ((float) imageContainer.getWidth() / imageContainer.getHeight());
        } else {
            scaleFactor = (float) imageWidth / imageHeight * ((float) imageContainer.getHeight() / imageContainer.getWidth());
        }

        long duration;
        Animation motion;
        // Zoom is chosen unless the previous motion was a zoom: always when the aspects differ by
        // under 0.2, and with 80% odds when they differ by under 1.0. A diff of 2.6 always pans,
        // and a zoom is always followed by a pan.
        if (animationType != AnimationType.ZOOM && (diff < 0.2d || (diff < 1.0f && Math.random() > 0.2d))) {
			// if image is very close in aspect to screen, always zoom        	
        	duration = (FlipboardManager.getFlipboardManager().prefersShortAnimations() ? 5000 : 7000);
			// Extra zoom in the range 0.25 to under 0.75 on top of scaleFactor.
			float scaleDiff = (float) (Math.random() / 2 + 0.25);
            float pivotX = 0.5f;
            float pivotY = 0.5f;
            // The pivot defaults to the centre and uses the image's focus point when one exists;
            // the fallback photos pass a null image, so they always zoom about the centre.
            if (image != null) {
                PointF focus = image.getFocus();
                if (focus != null) {
                    pivotX = focus.x;
                    pivotY = focus.y;
                }
            }
            // Zooms in or out with equal odds.
            if (Math.random() > 0.5d) {
            	motion = new ScaleAnimation(scaleFactor, scaleFactor + scaleDiff, scaleFactor, scaleFactor + scaleDiff, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        	} else {
            	motion = new ScaleAnimation(scaleFactor + scaleDiff, scaleFactor, scaleFactor + scaleDiff, scaleFactor, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        	}
        	animationType = AnimationType.ZOOM;
            } else {
            duration = (FlipboardManager.getFlipboardManager().prefersShortAnimations() ? 5500 : 9000);
            Animation scale;
            // A wider-than-screen image pans horizontally: the scale is held at scaleFactor,
            // anchored at the right edge, while the view shifts by scaleFactor - 1 of its own
            // width, e.g. 2.16 widths for a factor of 3.16. A taller image does the same
            // vertically, anchored at the bottom edge.
            if (imageAspect > screenAspect) {
                // scroll horizontally
                if (translateDirection == Direction.OPPOSITE) {
                    motion = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, scaleFactor - 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    translateDirection = Direction.NORMAL;
                } else {
                    motion = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, scaleFactor - 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    translateDirection = Direction.OPPOSITE;
                }
                scale = new ScaleAnimation(scaleFactor, scaleFactor, scaleFactor, scaleFactor, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationType = AnimationType.TRANSLATE_X;
            } else {
                if (translateDirection == Direction.OPPOSITE) {
                    motion = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, scaleFactor - 1);
                    translateDirection = Direction.NORMAL;
                } else {
                    motion = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, scaleFactor - 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    translateDirection = Direction.OPPOSITE;
                }
                scale = new ScaleAnimation(scaleFactor, scaleFactor, scaleFactor, scaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                animationType = AnimationType.TRANSLATE_Y;
            }
            motion.setInterpolator(new AccelerateDecelerateInterpolator());
            // Fill before and after keeps the enlargement in place during the one-second offset
            // and after the pan ends, so the image does not snap back to its unscaled size.
            scale.setFillBefore(true);
            scale.setFillAfter(true);
            set.addAnimation(scale);
        }

        motion.setDuration(duration);
        motion.setStartOffset(1000); // wait for the fade first
        motion.setFillBefore(true);
		motion.setFillAfter(true);
        set.addAnimation(motion);
        // Holds the last frame until the view is removed by the next image's fade.
        set.setFillAfter(true);
        set.setFillBefore(true);
        imageView.startAnimation(set);

        // New views are added invisible, so nothing shows until the animation has started with
        // alpha 0.
        imageView.setVisibility(VISIBLE);

        // The motion ends 1000 + duration ms after start, so this delay of duration + 800 begins
        // the next item 200 ms before the current motion finishes.
        final int generation = cycleGeneration;
        FlipboardManager.getFlipboardManager().postDelayedRunnable(new Runnable() {
                @Override
                public void run() {
                if (!paused && generation == cycleGeneration) {
                        showNextItem();
                    }
                }
        }, duration + 800);
    }

    /**
     * Must run before attach, because onAttachedToWindow and resetCoverStories use section and the
     * views found here. It leaves paused set so the first activation starts the cycle.
     */
    public void bindViews() {
    	paused = true;
        section = FlipboardManager.getFlipboardManager().getCurrentUser().getCoverStories();

        imageContainer = (ViewGroup) findViewById(R.id.image_container);
        detailsView = findViewById(R.id.item_details);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        authorAvatar = (ImageView) findViewById(R.id.author_avatar);
        authorName = (TextDisplay) findViewById(R.id.author_name);
        itemReason = (TextDisplay) findViewById(R.id.item_reason);
        itemHost = (TextDisplay) findViewById(R.id.item_host);
        sourceNames = (TextDisplay) findViewById(R.id.source_names);
    }

	/**
	 * Last value passed to setActive; showNextItem does nothing unless it is true.
	 */
	private boolean active = false;

    @Override
    public boolean setActive(boolean active) {
        LOG.debug("setActive active=%s, paused=%s", active, paused);
        if (!active) {
            if (advanceTask != null) {
                advanceTask.cancel();
                advanceTask = null;
            }
            // Clears animations before removing the views so none keeps animating.
            for (int index = imageContainer.getChildCount() - 1; index >= 0; index--) {
                View view = imageContainer.getChildAt(index);
                view.clearAnimation();
            }
            if (imageContainer.getChildCount() > 0) {
                imageContainer.removeAllViews();
            }
            cycleGeneration++;
            paused = true;
        } else {
            if (paused) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        showNextItem();
                    }
                });
            }
        }
        return this.active = active;
    }

    /**
     * Proceeds only when active and laid out with a non-zero size; otherwise it sets paused, which
     * ends the chain until the next activation. Each call stacks a new invisible ImageView on top
     * of imageContainer.
     */
    void showNextItem() {
    	LOG.debug("nextItem count=%d, offset=%d, paused=%s", itemCount, imageIndex, paused);
        if (active && getWidth() > 0 && getHeight() > 0) {
            paused = false;
        } else {
            paused = true;
            return;
        }

        itemCount++;
        final Context context = getContext();
        String pretty;
        // Fallback path: the title is cleared, the details are hidden and the image is animated at
        // once with no Image, so there is no focus point.
        if (items.size() == 0) {
            // fall back to the bundled cover photos
            imageIndex = (imageIndex + 1) % COVER_IMAGES.length;
            currentItem = null;
            ImageView imageView = new ImageView(context);
        	imageView.setVisibility(INVISIBLE);
        	BitmapDrawable drawable = (BitmapDrawable) AndroidUtils.getDrawableById(context, COVER_IMAGES[imageIndex]);
        	imageView.setImageDrawable(drawable);
        	imageContainer.addView(imageView);
            titleView.setText("");
            detailsView.setVisibility(INVISIBLE);
            animateCoverImage(imageView, drawable.getBitmap(), null);
        } else {
            // Wraps around, e.g. with 5 items an index of 4 becomes 0.
            imageIndex = (imageIndex + 1) % items.size();
            currentItem = items.get(imageIndex);
            LOG.debug("index=%d, count=%d, current=%s", imageIndex, itemCount, currentItem);
        	final ImageView imageView = new ImageView(context);
        	imageView.setVisibility(INVISIBLE);
        	imageContainer.addView(imageView);

            final Image image = currentItem.getAvailableImage();
            int requestedWidth = getWidth();
            int requestedHeight = getHeight();
            // give ourselves a little zoom room
            requestedWidth = requestedWidth * 5 / 4;
            requestedHeight = requestedHeight * 5 / 4;
            float inset;
            // For landscape originals, inset is the smaller of the two ratios; a 2000x1000
            // original against 1350x2400 gives 0.675 and 2.4, so the bitmap is requested at
            // 729x1296. Portrait or unknown sizes use 1.0, the page size.
            if (image.getOriginal_width() > 0 && image.getOriginal_height() > 0 && image.getOriginal_width() > image.getOriginal_height()) {
                // horizontal photo
                float scaleWidth = (float) requestedWidth / image.getOriginal_width();
                float scaleHeight = (float) requestedHeight / image.getOriginal_height();
                inset = Math.min(scaleHeight, scaleWidth);
            } else {
                inset = 1.0f;
            }

            // The bitmap arrives asynchronously and the animation starts only in this callback, so
            // the new view stays invisible until it loads.
            final int generation = cycleGeneration;
            ImageLoader.newBuilder(context).loadImage(image)
                .resize((int)(getWidth() * inset), (int)(getHeight() * inset))
                .fetchBitmap(new ResultObserver<Bitmap>() {
                @Override
                public void onResult(Bitmap result) {
                    if (FlipboardManager.debugFlag || generation != cycleGeneration) {
                        return;
                    }
                    imageView.setImageBitmap(result);
                    animateCoverImage(imageView, result, image);
                }
            });

            // The text fields are filled at once and do not wait for the image, so they can change
            // before the new photo fades in.
            String title = currentItem.getStrippedTitle();
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }

            ItemFromServer source = currentItem.getPrimaryItem();
            Image avatar = source.getAuthorImage();
            // The avatar is loaded into authorAvatar only when the source has an image with a
            // valid URL.
            if (avatar != null && avatar.hasValidUrl()) {
                // load image if needed
                ImageLoader.newBuilder(context)
                        .asAvatar()
                        .loadImage(source.getAuthorImage())
                        .into(authorAvatar);
            }
            authorName.setText(source.getAuthorDisplayName());
            itemReason.setText(currentItem.getReason() != null ? currentItem.getReason().getText() : "");
            // The display host is shown after a slash and a space; with no source URL the field is
            // emptied.
            pretty = currentItem.getSourceURL();
            if (pretty != null) {
                pretty = UrlEncoder.getDisplayHost(pretty);
            }
            itemHost.setText(pretty != null ? '/' + " " + pretty : "");
            detailsView.setVisibility(VISIBLE);
        }
        // The tag mirrors getCurrent: the shown item, or null for a fallback photo.
        setTag(currentItem);
    }

    @Override
    public void onSectionUpdate(Section section, Section.UpdateType updateType, Object item) {
        switch (updateType) {
            case END_UPDATE:
                FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        resetCoverStories();
                    }
                });
                break;
        }
    }

    public FeedItem getCurrent() {
        return currentItem;
    }

    public Section getSection() {
        return section;
    }

    /**
     * Rebuilds the candidate list from the section's top items, resets imageIndex and shuffles the
     * list. The source label shows up to four shuffled names, one per line, plus an extra line
     * from a string resource when there are more; six sources give four names and that line.
     */
    void resetCoverStories() {
        items.clear();
        Set<String> sources = new HashSet<String>();
        // Asks the section to load its items if it has none before they are read.
        section.loadItemsIfEmpty();
        List<FeedItem> topItems = section.getItemsList();
        for (FeedItem item : topItems) {
            collectItems(item, sources);
        }
        imageIndex = 0;
        Collections.shuffle(items);

        List<String> results = new ArrayList<String>(sources);
        Collections.shuffle(results);
        // Skipped when bindViews did not find a source_names view.
        if (sourceNames != null) {
            StringBuilder builder = new StringBuilder();
            int length = Math.min(4, results.size());
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(results.get(i));
            }
            if (results.size() > 4) {
                builder.append('\n');
                builder.append(getResources().getString(R.string.cover_stories_provenance_and_more));
            }
            sourceNames.setText(builder);
        }
        LOG.debug("resetCoverStories %,d items", items.size());
    }

    /**
     * Rebuilding here means items are ready before the first showNextItem, and observing the
     * section keeps them current.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        section.addObserver(this);
        resetCoverStories();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }
}
