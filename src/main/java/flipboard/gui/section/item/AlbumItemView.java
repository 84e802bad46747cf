/*
 * Renders an album feed item, a bundle of child images, as one full-width page, with header
 * controls laid out differently on tablets and phones. bind fills the header views and switches to
 * a storyboard gallery mode when the first child carries gallery customizations; that mode hides
 * the header chrome and may add a footer. onMeasure removes header, controls or footer height from
 * the page, builds a Group from a SectionPageTemplate on its first run, inflates one FLMediaView
 * per group item and sizes each view to its template area. onLayout positions the header pieces
 * and calls layoutAreas to place the media views with the same area fractions. onFinishInflate
 * must run before bind, and bind before the first measure, because onMeasure reads feedItem and
 * the child views.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.StringFormatter;
import app.util.StringUtils;
import app.util.UrlEncoder;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionTablet;
import flipboard.gui.CarouselPage;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionActionDispatcher;
import flipboard.gui.section.SectionItemRequest;
import flipboard.gui.section.SectionNavigationArgs;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.gui.section.SheetOptions;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FeedAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumItemView extends ViewGroup implements FeedItemView, CarouselPage {
    Section section;
    FeedItem feedItem;
    private ItemActionBar actionBar;
    private AttributionTablet attributionView;
    private FLStaticTextView hostView;
    private TextView sectionButton;
    private View shareView;
    private View flipItButton;
    private FLStaticTextView titleView;
    private OnClickListener clickListener;
    private Group group;
    private ArrayList<FLMediaView> mediaViews;
    private View galleryFooter;
    private TopicTagView topicTagView;
    /**
     * Set to true in bind when the album is a storyboard; onMeasure and onLayout then skip the
     * header, attribution and action bar and give the media the full page minus any footer.
     */
    private boolean galleryMode = false;
    /**
     * Stays 0 unless a gallery description exists. It is added to the height when choosing the
     * tall or right-heavy area variant, and subtracted from the media height only when the footer
     * exists.
     */
    private int galleryFooterHeight = 0;
    private final int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
    /**
     * Gap between neighbouring photos: any area that does not start at the left or top edge is
     * shifted by this amount in layoutAreas and shrunk by it in onMeasure.
     */
    private final int albumPhotoMargin = getResources().getDimensionPixelSize(R.dimen.section_item_album_photo_margin);

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean setTopOffset(int y) {
        return true;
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
    public boolean isFullWidth() {
        return true;
    }

    /**
     * Wraps the item and its topic name in a feed item target, then dispatches a flip action for
     * the given section with the "layout" source tag.
     */
    private static void openAlbumItem(FlipboardActivity activity, Section section, FeedItem item, View view) {
        SectionItemRequest.FeedItemTarget params = new SectionItemRequest.FeedItemTarget(item, null, item.getTopicName());
        SectionActionDispatcher.dispatchFlipAction(new SectionNavigationArgs(activity, section, "layout"), params);
    }

    @Override
    public void bind(Section sourceSection, Section service, final FeedItem item) {
        // Returns before touching any state, so a null section or item leaves the previous binding
        // in place.
        if (service == null || item == null) {
            return;
        }
        section = service;
        feedItem = item;

        //storyboard differentiator
        if (item.getItems().size() > 0 && item.getItems().get(0).getGalleryCustomizations() != null) {
            titleView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            hostView.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            attributionView.setVisibility(View.GONE);
            galleryMode = true;

            CustomizationsRenderHints bundleRenderHints = item.getItems().get(0).getItemRenderHints();
            // The footer is added only when a description is present; setGalleryFooter still hides
            // the subtitle if that description is an empty string.
            if (bundleRenderHints != null && bundleRenderHints.getGalleryDescription() != null) {
                galleryFooterHeight = getResources().getDimensionPixelSize(R.dimen.storyboard_album_footer_height);
                setGalleryFooter(bundleRenderHints);
            }
        } else {
            flipItButton.setTag(item);
            attributionView.bind(service, item);
        }

        titleView.setText(item.getTitle());
        setTag(item);

        // When the primary item has no detail section link and is a status, each child without
        // referredByItems gets a one-item list holding the primary item, linking every photo back
        // to the status that contained it.
        if (item.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem.isStatus()) {
                for (FeedItem inner : item.getItems()) {
                    if (inner != null && inner.getReferredByItems() == null) {
                        inner.referredByItems = Collections.singletonList(primaryItem);
                    }
                }
            }
        }

        // Uses the larger of the server's total count and the loaded children, e.g. a total of 12
        // with 4 loaded shows 12 pictures; a count of 0 hides the button.
        int numItems = Math.max(item.getTotalCount(), item.getItems().size());
        if (numItems > 0) {
            sectionButton.setText(StringFormatter.format(getContext().getString(R.string.n_pictures_format), numItems));
        } else {
            sectionButton.setVisibility(GONE);
        }

        final FlipboardActivity context = ((FlipboardActivity) getContext());
        // On tablets the host label uses the original item's display name, else the host of its
        // source URL; when neither exists hostView keeps whatever visibility it already has.
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            ItemFromServer feedItem = item.getPrimaryItem().findOriginal();
            String host;
            if (feedItem.getHostDisplayName() != null) {
                host = feedItem.getHostDisplayName();
            } else if (feedItem.getSourceURL() != null) {
                host = UrlEncoder.getHost(feedItem.getSourceURL());
            } else if (feedItem.getSourceURL() != null) {
                host = UrlEncoder.getHost(feedItem.getSourceURL());
            } else {
                host = null;
            }
            if (host != null) {
                hostView.setVisibility(View.VISIBLE);
                hostView.setText(host);
            }
            // The tablet flip button opens the album through openAlbumItem, while phones bind the
            // action bar instead.
            flipItButton.setOnClickListener(v -> {
                openAlbumItem(context, service, item, v);
            });
        } else {
            actionBar.bind(service, item, this);
        }

        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        // The topic tag is shown only when the item has a topic link with a non-empty title.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(service, item, topicSectionLink);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }
        topicTagView.setSelected(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        setPadding(0, 0, 0, 0);
        attributionView = findViewById(R.id.attribution);
        hostView = findViewById(R.id.host);
        sectionButton = findViewById(R.id.section_button);
        shareView = findViewById(R.id.share);
        flipItButton = findViewById(R.id.flip_it_button);
        titleView = findViewById(R.id.title);
        actionBar = findViewById(R.id.album_item_action_bar);
        topicTagView = findViewById(R.id.item_album_topic_tag);
        // Phones hide the tablet header controls and use the action bar; tablets hide the action
        // bar and wire the share button.
        if (!FlipboardManager.getFlipboardManager().isTablet()) {
            shareView.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            hostView.setVisibility(View.GONE);
            attributionView.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(GONE);

            shareView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the section and feedItem fields when clicked, so the share sheet
                    // always targets the most recently bound item.
                    SectionActionDispatcher.dispatchShare(new SectionNavigationArgs((FlipboardActivity) getContext(), section, "layout"),
                            new SheetOptions.ItemSheetOptions(feedItem));
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = (right - left);
        int h = (bottom - top);
        int y = itemSpace;
        int x = itemSpace;
        // Tablet: title at the top left with the host below it, then the three controls laid out
        // right to left from the right edge and centred in a band as tall as the tallest control
        // plus itemSpace.
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
            y += titleView.getMeasuredHeight();

            if (hostView.getVisibility() != GONE) {
                hostView.layout(x, y, x + hostView.getMeasuredWidth(), y + hostView.getMeasuredHeight());
            }
            // Adds the host's measured height even when the host is GONE, so the gap below the
            // title follows whatever height it last measured.
            int hostBottom = y + hostView.getMeasuredHeight();

            x = w - itemSpace;
            int headerHeight = StringUtils.max(shareView.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight()) + itemSpace;
            // Worked example with w 1000, itemSpace 10 and widths 40, 50 and 100: share spans 950
            // to 990, the flip button 890 to 940, and the section button 780 to 880.
            for (View v : new View[] {shareView, flipItButton, sectionButton}) {
                x -= v.getMeasuredWidth();
                v.layout(x, itemSpace + headerHeight / 2 - v.getMeasuredHeight() / 2, x + v.getMeasuredWidth(), itemSpace + headerHeight / 2 + v.getMeasuredHeight() / 2);
                x -= itemSpace;
            }
            // Attribution starts below whichever is lower, the control band or the host text, and
            // the media fill everything beneath it.
            y = Math.max(headerHeight, hostBottom);
            x = itemSpace;
            attributionView.layout(x, y, x + attributionView.getMeasuredWidth(), y + attributionView.getMeasuredHeight());

            y += itemSpace + attributionView.getMeasuredHeight();
            layoutAreas(y, w, h - y);
        } else {
            // Phone pages stack from the bottom up, so y starts at the full height and each piece
            // is placed above the one before.
            y = h;

            if (galleryMode) {
                if (galleryFooter != null) {
                    // In gallery mode the footer sits at the bottom and the media fill the height
                    // above it, or the whole page when there is no footer.
                    y = h - galleryFooter.getMeasuredHeight();
                    layoutAreas(0, w, y);
                    galleryFooter.layout(0, y, galleryFooter.getMeasuredWidth(), y + galleryFooter.getMeasuredHeight());
                } else {
                    layoutAreas(0, w, y);
                }

            } else {
                y -= actionBar.getMeasuredHeight();
                actionBar.layout(0, y, actionBar.getMeasuredWidth(), y + actionBar.getMeasuredHeight());

                y -= attributionView.getMeasuredHeight();
                attributionView.layout(0, y, w, y + attributionView.getMeasuredHeight());

                y -= titleView.getMeasuredHeight();
                titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());

                // Media fill from the top down to itemSpace above the title.
                layoutAreas(0, w, y - itemSpace);

                // The topic tag ends 2 * itemSpace above the title, inside the media area;
                // bringChildToFront in onMeasure makes it draw over the photos.
                y -= 2 * itemSpace;
                topicTagView.layout(x, y - topicTagView.getMeasuredHeight(), x + topicTagView.getMeasuredWidth(), y);
            }
        }
    }

    /**
     * Positions the i-th media view at the i-th template area, scaling the area's fractions by w
     * and h and offsetting by yOffset. The area list must hold at least as many entries as
     * mediaViews.
     */
    private void layoutAreas(int yOffset, int w, int h) {
        // Chooses the area variant with the same width-versus-height-plus-footer test that
        // onMeasure uses for tall.
        boolean rightHeavy = w < h + galleryFooterHeight;

        for (int i = 0, l = mediaViews.size(); i < l; i++) {
            View view = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(rightHeavy).get(i);
            int x = (int) (area.getX(rightHeavy) * w);
            // Example: with w 1000, an area at x 0.5 starts at 500 plus albumPhotoMargin, while an
            // area at x 0 stays flush at 0.
            if (area.getX(rightHeavy) > 0) {
                x += albumPhotoMargin;
            }
            int y = (int) (area.getY(rightHeavy) * h);
            if (area.getY(rightHeavy) > 0) {
                y += albumPhotoMargin;
            }
            y += yOffset;

            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes regardless of their mode and claims them in full.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerWidth = width;
        int innerHeight = height;

        int innerWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST);
        int innerHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            shareView.measure(innerWidthSpec, innerHeightSpec);
            flipItButton.measure(innerWidthSpec, innerHeightSpec);
            sectionButton.measure(innerWidthSpec, innerHeightSpec);
        }
        topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // Title width is the page width minus the three controls and four itemSpace gaps. On
        // phones those controls are not measured here, so their measured widths are whatever they
        // last held.
        innerWidth = width - itemSpace - shareView.getMeasuredWidth() - itemSpace - flipItButton.getMeasuredWidth() - itemSpace - sectionButton.getMeasuredWidth() - itemSpace;
        int titleLength = 0;
        // Dereferences feedItem, so bind must have run before the first measure pass.
        if (feedItem.getTitle() != null) {
            titleLength = feedItem.getTitle().length();
        }
        if (!FlipboardManager.getFlipboardManager().isTablet()) {
            // Phone titles of 80 characters or more switch to the smaller title size before
            // measuring.
            if (titleLength >= 80) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.section_post_title_small_phone));
            } else {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.section_post_title_normal_phone));
            }
        }
        titleView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), innerHeightSpec);
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            hostView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), innerHeightSpec);
        }
        // Includes the host height, which on phones is not measured in this method.
        int headerHeight = titleView.getMeasuredHeight() + hostView.getMeasuredHeight();
        int controlsHeight = StringUtils.max(shareView.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight());

        // storyboard differentiator
        if (galleryMode) {
            // Gallery mode removes only the footer height from the media area.
            if (galleryFooter != null) {
                innerHeight -= galleryFooterHeight;
            }

        } else {
            // Tablets remove the taller of header and controls, the attribution and two gaps.
            // Phones remove title plus host, the action bar and one gap.
            if (FlipboardManager.getFlipboardManager().isTablet()) {
                innerWidth = width - 2 * itemSpace;
                attributionView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), innerHeightSpec);
                innerHeight -= Math.max(headerHeight, controlsHeight);
                innerHeight -= attributionView.getMeasuredHeight();
                innerHeight -= 2 * itemSpace; // bottom space
            } else {
                actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                innerHeight -= headerHeight + actionBar.getMeasuredHeight();
                innerHeight -= itemSpace;
            }
        }

        // Example: width 800, innerHeight 900 and no footer gives tall true, selecting the
        // portrait variant of each area.
        boolean tall = width < innerHeight + galleryFooterHeight;

        // The group and media views are built once on the first measure and reused, so the width
        // and innerHeight given to the Group come from that first pass.
        if (group == null) {
            if (galleryMode) {
                List<SectionPageTemplate.Area> templateAreas = new ArrayList<SectionPageTemplate.Area>();
                // Each child with non-empty gallery customizations and a four-value frame adds one
                // area (x, y, width, height) from its first customization. Other children add
                // nothing, so there can be fewer areas than children.
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem item = feedItem.getItems().get(i);
                    if (item.getGalleryCustomizations() != null) {
                        if (item.getGalleryCustomizations().isEmpty()) {
                            continue;
                        }

                        List<Float> frame = item.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            float x = frame.get(0);
                            float y = frame.get(1);
                            float itemWidth = frame.get(2);
                            float itemHeight = frame.get(3);
                            templateAreas.add(new SectionPageTemplate.Area(x, y, itemWidth, itemHeight, true, false, false));
                        }
                    }
                }
                // Wraps the collected areas in a custom template sized to the page width and media
                // height.
                SectionPageTemplate templateStoryboard = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), 0, 0, width, innerHeight, 0, templateAreas, null, true, true, false, false);
                group = new Group(section, templateStoryboard, feedItem.getItems(), null, tall, width, innerHeight, true);

            } else {
                // Tries each template that has more than one area, or every template when the
                // album has at most one child. It keeps the highest scoring Group; on a tie the
                // earlier template wins.
                int bestScore = Integer.MIN_VALUE;
                for (SectionPageTemplate template : SectionPageTemplates.templates) {
                    if (template.getAreas().size() > 1 || feedItem.getItems().size() <= 1) {
                        Group g = new Group(section, template, feedItem.getItems(), null, tall, width, innerHeight, false);
                        if (g.getScore() > bestScore) {
                            group = g;
                            bestScore = g.getScore();
                        }
                    }
                }
            }
            // One media view per group item. The click listener is attached only if
            // setOnClickListener ran before this first measure, but the item tag is set in every
            // case.
            mediaViews = new ArrayList<FLMediaView>(group.getItems().size());
            for (int i = 0, l = group.getItems().size(); i < l; i++) {
                FLMediaView itemImageView = (FLMediaView) View.inflate(getContext(), R.layout.item_album_image_tablet, null);
                mediaViews.add(itemImageView);
                if (clickListener != null) {
                    itemImageView.setTag(group.getItems().get(i));
                    itemImageView.setOnClickListener(clickListener);
                }
                FeedItem item = group.getItems().get(i);
                ImageLoader.with(getContext()).load(item.getAvailableImage()).into(itemImageView);
                itemImageView.setTag(item);
                addView(itemImageView);
            }
            // Keeps the topic tag above the newly added photos so it stays visible where it
            // overlaps them.
            bringChildToFront(topicTagView);
        }

        for (int i = 0, l = mediaViews.size(); i < l; i++) {
            FLMediaView view = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(tall).get(i);

            int areaLeft = (int) (area.getX(tall) * width);
            int areaTop = (int) (area.getY(tall) * innerHeight);

            // Exact float comparison: an area whose end lands on 1 takes all remaining pixels, so
            // integer rounding leaves no strip at the right or bottom edge.
            boolean fillHeight = Float.compare(area.getY(tall) + area.getHeight(tall), 1f) == 0;
            boolean fillWidth = Float.compare(area.getX(tall) + area.getWidth(tall), 1f) == 0;

            int measuredWidth;
            if (fillWidth) {
                // Example: width 1000 and area x 0.5 with width 0.5 fills to 500. An area at x 0.3
                // with width 0.4 gets min(700, 400) = 400, minus albumPhotoMargin because it does
                // not start at 0.
                measuredWidth = width - areaLeft;
            } else {
                measuredWidth = Math.min(width - areaLeft, (int) (area.getWidth(tall) * width));
                if (area.getX(tall) > 0) {
                    measuredWidth -= albumPhotoMargin;
                }
            }

            int measuredHeight;
            if (fillHeight) {
                measuredHeight = innerHeight - areaTop;
            } else {
                measuredHeight = Math.min(innerHeight - areaTop, (int) (area.getHeight(tall) * innerHeight));
                if (area.getY(tall) > 0) {
                    measuredHeight -= albumPhotoMargin;
                }
            }

            view.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }

        // storyboard differentiator
        if (galleryFooter != null) {
            // The footer is measured at the full width and exactly galleryFooterHeight, matching
            // the height removed from the media area.
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }

    }

    @Override
    public void setCarouselPageActive(boolean active) {
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setActive(active);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    private void setGalleryFooter(final CustomizationsRenderHints bundleRenderHints) {
        // The footer is inflated once and reused on later binds. Passing null to
        // setOnClickListener still makes it clickable, so taps on the footer are consumed and do
        // not reach the album's own listener.
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_album_footer, this, false);
            galleryFooter.setOnClickListener(null);
            addView(galleryFooter);
        }

        FLTextView albumTitle = galleryFooter.findViewById(R.id.storyboard_album_title);
        FLTextView albumSubtitle = galleryFooter.findViewById(R.id.storyboard_album_subtitle);
        Button albumButton = galleryFooter.findViewById(R.id.storyboard_album_button);

        String description = bundleRenderHints.getGalleryDescription();
        // An empty description or title hides its text view rather than showing blank text.
        if (TextUtils.isEmpty(description)) {
            albumSubtitle.setVisibility(GONE);
        } else {
            albumSubtitle.setText(description);
        }

        String title = bundleRenderHints.getGalleryTitle();
        if (TextUtils.isEmpty(title)) {
            albumTitle.setVisibility(GONE);
        } else {
            albumTitle.setText(title);
        }

        String buttonText = bundleRenderHints.getGalleryClickOutButtonText();
        String buttonUrl = bundleRenderHints.getGalleryClickOutButtonURL();
        // Hidden when there is no URL and either no text or no ad. Example: empty URL, text "Shop"
        // and an ad present keeps the button shown.
        if (TextUtils.isEmpty(buttonUrl) && (TextUtils.isEmpty(buttonText) || feedItem.getFlintAd() == null)) {
            albumButton.setVisibility(GONE);
        } else {
            albumButton.setText(buttonText);

            albumButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With an ad, opens the ad link and logs its click tracking URLs. Without one,
                    // the URL is parsed and offered to the in-app handler with the "advertisement"
                    // source, falling back to an ACTION_VIEW intent if it is not handled.
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        FeedAdManager.openAdLink((FlipboardActivity) getContext(), section, ad, buttonUrl);
                        FeedAdManager.logAdClick(ad.click_tracking_urls, ad);
                    } else {
                        Uri uri = Uri.parse(buttonUrl);
                        if (!FlipboardUrlHandler.handleUrl(getContext(), uri, "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                        }
                    }
                }
            });
        }
    }
}
