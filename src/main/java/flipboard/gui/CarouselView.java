/*
 * A horizontal pager of items with an optional page indicator, a storyboard header and a chevron
 * hint. CarouselAdapter keeps the item list and builds pages through a caller-supplied
 * CarouselViewAdapter, reusing detached views by view type and recording live views by position.
 * Those live views drive isDarkPosition, which lets onPageScrolled update the header's page count,
 * blend its text colors and fade its background while also moving the indicator and forwarding the
 * event. setViewAdapter must run before setItems, and bindHeader after setItems, because the page
 * count is read from the adapter. onMeasure derives item size from height, scale and aspect ratio;
 * instantiateItem and the page transformer read that size.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.BoardActions;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import app.util2.AndroidUtils;
import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util.StringUtils;
import app.util.ViewRecycler;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.CarouselPage;

public class CarouselView extends MarginLayout implements ViewPager.OnPageChangeListener, CarouselPage {
    /**
     * The single adapter instance, attached to the pager by setViewAdapter and by refreshAdapter.
     */
    private final CarouselAdapter adapter = new CarouselAdapter();

    class CarouselAdapter extends PagerAdapter {
        /**
         * Holds the caller's elements, copied in by setItems, so later changes to the caller's
         * list are not seen.
         */
        private final List items = new ArrayList();
        private CarouselViewAdapter viewAdapter;
        /**
         * Pool of detached item views keyed by view type; destroyItem fills it and instantiateItem
         * draws from it.
         */
        private final ViewRecycler<Integer> viewCache = new ViewRecycler<Integer>(10, 3);
        /**
         * Holds only the pages the pager currently has instantiated, which is what getViewAt and
         * isDarkPosition can see.
         */
        private final SparseArray<View> viewsByPosition = new SparseArray<View>();

        Object getItemAt(int position) {
            return items.get(position);
        }

        public View getCachedView(int position) {
            return viewsByPosition.get(position);
        }

        public int getViewCount() {
            return viewsByPosition.size();
        }

        void setItems(List items) {
            // Throws before anything changes when no view adapter is set, so the old items stay in
            // place.
            if (viewAdapter == null) {
                throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
            }

            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        void setViewAdapter(CarouselViewAdapter viewAdapter) {
            this.viewAdapter = viewAdapter;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItemAt(position);
            // The pooled view for this item's type is handed to the view adapter as recycledView.
            Object recycledView = viewCache.obtain(viewAdapter.getItemViewType(item, position), View.class);
            View carouselItemView = viewAdapter.createItemView(item, position, (View) recycledView, container);
            // Uses the size from the last onMeasure, which is 0 by 0 before the first measure.
            if (carouselItemView instanceof CarouselItem) {
                ((CarouselItem) carouselItemView).setItemSize(itemWidth, itemHeight);
            }
            container.addView(carouselItemView);
            viewsByPosition.put(position, carouselItemView);
            return carouselItemView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            viewsByPosition.remove(position);
            // The view type is computed again from the item now at this position; the view goes
            // back into that type's pool.
            viewCache.recycle(viewAdapter.getItemViewType(getItemAt(position), position), object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity is the match.
            return view == object;
        }
    }

    class CarouselPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (page instanceof CarouselItem) {
                // The integer part is computed first: page width 1000 and itemWidth 600 give 400 *
                // 2 / 3 = 266, so at position 1 the page shifts 266px left, pulling the next item
                // toward the current one.
                page.setTranslationX((page.getWidth() - itemWidth) * 2 / 3 * -position);
                CarouselItem carouselItem = (CarouselItem) page;
                carouselItem.applyScrollOffset(position);
            }
        }
    }

    /**
     * The view type returned here is the key for view reuse, so views of one type must be
     * interchangeable.
     */
    public interface CarouselViewAdapter<T> {
        View createItemView(T item, int position, View recycledView, ViewGroup parent);
        int getItemViewType(T item, int position);
    }

    public interface CarouselItem {
        void setItemSize(int width, int height);

        void applyScrollOffset(float positionOffset);
    }

    /**
     * Both are read from attributes, clamped to 0..1 and default to 1.
     */
    private float itemScale;
    private float pageAspectRatio;
    /**
     * Recomputed on every onMeasure and pushed to CarouselItem pages as they are created.
     */
    int itemHeight;
    int itemWidth;
    private SyncedViewPager viewPager;
    private View headerView;
    private ImageView optOutView;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private FLTextView pageCountView;
    private CarouselIndicator indicator;
    private ImageView chevron;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private FlipboardActivity activity;
    /**
     * Records whether setActive took over the touch state, so it is restored only after an active
     * period.
     */
    private boolean activeState = false;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // The context must be a FlipboardActivity, or this cast throws during construction.
        activity = (FlipboardActivity) context;
        float aspectRatio = 1f;
        float scale = 1f;
        String indicatorStyle = null;
        int itemSpacing = AgentInfoHolder.dpToPx(0, context);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            // An attribute value of 1.5 is stored as 1 and a negative value as 0.
            aspectRatio = StringUtils.clamp(array.getFloat(R.styleable.CarouselView_itemAspectRatio, 1.0f), 0f, 1f);
            scale = StringUtils.clamp(array.getFloat(R.styleable.CarouselView_itemScale, 1.0f), 0f, 1f);
            itemSpacing = array.getDimensionPixelSize(R.styleable.CarouselView_itemSpacing, itemSpacing);
            indicatorStyle = array.getString(R.styleable.CarouselView_indicatorStyle);
            array.recycle();
        }
        pageAspectRatio = aspectRatio;
        itemScale = scale;

        setPadding(0, 0, 0, 0);

        viewPager = new SyncedViewPager(context);
        viewPager.setPageMargin(itemSpacing);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Page events come here first and are then forwarded to pageChangeListener.
        viewPager.setOnPageChangeListener(this);
        addView(viewPager);

        // The indicator exists only when a style is given, and it starts with a top margin of
        // storyboard_header_space.
        if (!TextUtils.isEmpty(indicatorStyle)) {
            indicator = new CarouselIndicator(context, indicatorStyle, this);
            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.storyboard_header_space), 0, 0);
            addView(indicator, params);
        }

        viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    public void refreshAdapter(boolean needsAdapter) {
        if (needsAdapter) {
            viewPager.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    public void clearHeaderBackground() {
        if (headerView != null) {
            headerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * With an empty title, the method returns without touching any existing header. The header is
     * inflated once and reused on later binds.
     */
    public void bindHeader(final Section section, final FeedItem item) {
        String title = item.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }

        FeedItemRenderHints hints = item.getGroupRenderHints();
        String subtitle = hints != null ? hints.subtitle : null;

        if (headerView == null) {
            // Add the storyboard header to the carousel view
            headerView = LayoutInflater.from(getContext())
                    .inflate(R.layout.storyboard_header, this, false);
            addView(headerView);

            // Since the header is present, remove the top margin of indicator
            if (indicator != null) {
                ((MarginLayoutParams) indicator.getLayoutParams())
                        .topMargin = 0;
            }
        }

        final FLTextView titleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_title);
        final FLTextView subtitleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_subtitle);
        final ImageView optOutView = (ImageView) headerView.findViewById(R.id.storyboard_carousel_header_opt_out);
        FLTextView pageCountView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_page);

        titleView.setText(title);
        // Starts at page 1 of the adapter's current count, so items must already be set.
        pageCountView.setText(StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), 1, adapter.getCount()));

        int pageCountAnchorId;
        RelativeLayout.LayoutParams pageCountLayoutParams = (RelativeLayout.LayoutParams) pageCountView.getLayoutParams();
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
            pageCountAnchorId = R.id.storyboard_carousel_title;
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
            pageCountAnchorId = R.id.storyboard_carousel_subtitle;
        }

        int optOutAnchor;
        final FeedSectionLink optOutLink = item.getOptOutSectionLink();
        if (optOutLink != null) {
            optOutView.setVisibility(VISIBLE);
            optOutView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardActions.showHideFranchiseDialog((FlipboardActivity) getContext(), section, item, optOutLink,
                            titleView.getText().toString());
                }
            });
            optOutAnchor = R.id.storyboard_carousel_header_opt_out;
        } else {
            optOutView.setVisibility(GONE);
            optOutAnchor = R.id.storyboard_carousel_right_spacer;
        }
        // RelativeLayout.addRule overwrites an earlier rule of the same verb, so rebinding
        // re-anchors the page count instead of stacking rules.
        pageCountLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, pageCountAnchorId);
        pageCountLayoutParams.addRule(RelativeLayout.START_OF, optOutAnchor);

        // Cached so that updateIndicators can recolor these views on each scroll.
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.optOutView = optOutView;
        this.pageCountView = pageCountView;
    }

    public void syncWithPager(SyncedViewPager targetPager) {
        // Sync is switched on for this carousel's pager and off for targetPager.
        viewPager.setViewPager(targetPager);
        viewPager.setSyncEnabled(true);
        targetPager.setSyncEnabled(false);
    }

    @Override
    public boolean setActive(boolean active) {
        // Activating hands the touch state to updateTouchState(false, false). Deactivating
        // restores it only if this view was active, so a second deactivate does nothing.
        if (active) {
            activity.updateTouchState(false, false);
        } else if (activeState) {
            activity.restoreTouchState();
        }
        activeState = active;
        return active;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateIndicators(position, positionOffset);
        if (indicator != null) {
            indicator.setScrollPosition(position, positionOffset);
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Updates the appearance of the storyboard header based on the scroll position
     */
    private void updateIndicators(int position, float positionOffset) {
        // Abort if there is no storyboard header
        if (headerView == null) {
            return;
        }

        if (pageCountView != null) {
            // Position 0 out of 5 items is shown as page 1 of 5 through the format string.
            String text = StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), position + 1, adapter.getCount());
            pageCountView.setText(text);
        }

        updateTextColor(titleView, position, positionOffset, R.color.white, R.color.text_black);
        updateTextColor(subtitleView, position, positionOffset, R.color.white_70, R.color.gray_medium);
        updateTextColor(pageCountView, position, positionOffset, R.color.white, R.color.brand_red);
        updateTextColor(optOutView, position, positionOffset, R.color.white, R.color.gray_light);

        Drawable background = headerView.getBackground();
        // At rest the background is fully opaque on a dark page and fully transparent on a light
        // one. While moving, it fades only between pages of differing darkness: going from a light
        // page to a dark one at offset 0.25 gives (int)(0.25 * 255) = 63.
        if (positionOffset == 0) {
            background.mutate().setAlpha(isDarkPosition(position) ? 255 : 0);
        } else if (isDarkPosition(position) != isDarkPosition(position + 1)) {
            int alpha = (int) (isDarkPosition(position + 1) ? positionOffset * 255 : (1 - positionOffset) * 255);
            background.mutate().setAlpha(alpha);
        }
    }

    /**
     * Update the text color of a view which is changing from one position to the next.
     */
    private void updateTextColor(View view, int position, float positionOffset, int textColorLight, int textColorDark) {
        if (view != null) {
            int colorLight = AndroidUtils.getColorById(getContext(), textColorLight);
            int colorDark = AndroidUtils.getColorById(getContext(), textColorDark);
            int textColor;
            if (positionOffset == 0) {
                textColor = isDarkPosition(position) ? colorLight : colorDark;
            } else {
                int fromColor = isDarkPosition(position) ? colorLight : colorDark;
                int toColor = isDarkPosition(position + 1) ? colorLight : colorDark;
                textColor = AgentInfoHolder.blendColors(fromColor, toColor, positionOffset);
            }

            // Text views get a text color and image views a color filter; any other view is left
            // unchanged.
            if (view instanceof FLTextView) {
                ((FLTextView) view).setTextColor(textColor);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(textColor);
            }
        }
    }

    /**
     * Convenience method to check if the item at the given position has a dark background.
     */
    public boolean isDarkPosition(int position) {
        // Dark means night mode, a full-width item view or a video item. It reads the live view,
        // so the position must currently be instantiated.
        FeedItemView feedItemView = (FeedItemView) adapter.getCachedView(position);
        return AndroidUtils.isInNightMode(getContext()) || feedItemView.isFullWidth() || (feedItemView.getItem() != null && feedItemView.getItem().isVideo());
    }

    public int getHeaderHeight() {
        int height = 0;
        if (headerView != null) {
            height += headerView.getMeasuredHeight();
        }
        if (indicator != null) {
            height += indicator.getMeasuredHeight();
        }
        // With a measured header of 120, an indicator of 30 and a header space of 16, the result
        // is 166.
        return (int) (height + getContext().getResources().getDimension(R.dimen.storyboard_header_space));
    }

    public int getViewCount() {
        return adapter.getViewCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }

        // The chevron bounces only on the first page; on any other page its animation is cleared
        // and it is hidden.
        if (chevron != null) {
            if (position == 0) {
                startChevronAnimation();
            } else {
                chevron.setAnimation(null);
                chevron.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;

        // The indicator is laid out below the header, while the pager also starts at the top, so
        // the header and indicator overlay it.
        int lastBottom = MarginLayout.layoutFromTop(headerView, 0, 0, width, Gravity.CENTER);
        MarginLayout.layoutFromTop(indicator, lastBottom, 0, width, Gravity.CENTER);

        MarginLayout.layoutFromTop(viewPager, 0, 0, width, Gravity.CENTER);

        int space = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        // The chevron's right edge is inset by item_space_more, and it is centred vertically over
        // the full height.
        MarginLayout.layoutFromRight(chevron, width - space, 0, bottom - top, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int heightSize = MeasureSpec.getSize(heightSpec);
        int availableHeight = heightSize;

        measureView(headerView, widthSpec, heightSpec);
        measureView(chevron, widthSpec, heightSpec);
        if (indicator != null) {
            measureChildWithMargins(indicator, widthSpec, 0, heightSpec, 0);
            // Twice the indicator height is reserved: height 800 with an indicator of 20 leaves
            // 760; at scale 0.9 the item is 684 tall, and at aspect 0.75 it is 513 wide.
            availableHeight -= indicator.getMeasuredHeight() * 2;
        }
        itemHeight = (int) (availableHeight * itemScale);
        itemWidth = (int) (itemHeight * pageAspectRatio);
        // The pager always takes the full width and height; only the items inside it use the
        // reduced size.
        viewPager.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Resets the indicator to the new count at position 0. The direct onPageSelected(0) call
     * notifies the listener and restarts the chevron.
     */
    public void setItems(List items) {
        adapter.setItems(items);
        if (indicator != null) {
            indicator.setIndicatorCount(adapter.getCount());
            indicator.setScrollPosition(0, 0f);
        }
        onPageSelected(0);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewAdapter(CarouselViewAdapter viewAdapter) {
        adapter.setViewAdapter(viewAdapter);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, which bounds what
        // viewsByPosition holds.
        viewPager.setOffscreenPageLimit(2);
    }

    public void addChevron() {
        chevron = new ImageView(getContext());
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron, null);
        chevron.setImageDrawable(drawable);
        chevron.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(chevron);
        startChevronAnimation();
    }

    /**
     * Slides the chevron between 3% of the parent's width to the left and its rest position over
     * 600ms, reversing forever at a linear speed.
     */
    private void startChevronAnimation() {
        chevron.setVisibility(VISIBLE);
        TranslateAnimation translateAnimation =
                new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -0.03f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f);
        translateAnimation.setDuration(600);
        translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        chevron.setAnimation(translateAnimation);
    }

    public View getViewAt(int position) {
        // SparseArray returns null for a position that is not instantiated.
        return adapter.getCachedView(position);
    }
}
