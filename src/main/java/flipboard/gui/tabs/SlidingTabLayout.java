/*
 * Horizontally scrolling tab bar for a ViewPager, drawn through a TabStripLayout child that fills
 * it. setViewPager clears the strip and creates one icon or text tab per adapter page. It also
 * installs a page listener that feeds drag progress to the strip's indicator and scrolls the bar
 * so the active tab stays near the left edge. Tapping a tab selects its page, and attaching to a
 * window snaps the bar to the current page. Within this class the color, divider and text style
 * fields are read only in the constructor, while tabTextSize is read each time a text tab is
 * created.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.SplitColorTextView;
import flipboard.service.FlipboardManager;

import pager.TabPagerAdapter;

import app.util.ColorUtils;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Added as the only child in the constructor. It holds the tab views and the icon, text and
     * badge collections that populateTabs fills.
     */
    final TabStripLayout tabStrip;
    private Typeface typeface = Typeface.DEFAULT_BOLD;
    TabPagerAdapter pagerAdapter;
    /**
     * View pager that this component navigates
     */
    ViewPager viewPager;
    // 0 shows icon tabs, 1 shows text tabs
    private int tabMode = 1;
    public String textStyle = "normal";
    /**
     * Size of the text in the tabs, if using tab text
     */
    public int tabTextSize = -1;
    public int selectedColor = AndroidUtils.getColorById(getContext(), R.color.brand_red);
    public int unselectedColor = AndroidUtils.getColorById(getContext(), R.color.nav_gray);
    public int indicatorColor = AndroidUtils.getColorById(getContext(), R.color.brand_red);
    public boolean dividerHidden;
    private int scrollOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private ImageView createIconTab(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(R.drawable.rich_item_grey_selector);

        return imageView;
    }

    private SplitColorTextView createTextTab(Context context) {
        SplitColorTextView textView = new SplitColorTextView(context);
        textView.setGravity(Gravity.CENTER);
        // A tabTextSize of -1 means the default of 12 sp; any other value is taken as pixels.
        if (tabTextSize == -1) {
            textView.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            textView.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        }
        textView.setTypeface(typeface);
        textView.setTextColor(AndroidUtils.getColorById(getContext(), R.color.text_black));
        textView.setBackgroundResource(R.drawable.rich_item_grey_selector);
        textView.setLines(1);
        textView.setAllCaps(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        textView.setPadding(padding, 0, padding, 0);

        return textView;
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24 dp converted to pixels, which is 48 at density 2.
        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabStripLayout(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // textStyle still holds "normal" at this point, so the typeface looked up by that name is
        // the one every text tab gets.
        typeface = FlipboardManager.getFlipboardManager().getFontByName(textStyle);
        // The strip is configured from the field initializer values, which are assigned before
        // this body runs.
        tabStrip.setSelectedTextColor(selectedColor);
        tabStrip.setUnselectedTextColor(unselectedColor);
        tabStrip.setDividerHidden(dividerHidden);
        setSelectedIndicatorColors(indicatorColor);
    }

    /**
     * Has no effect.
     *
     * @param listener ignored
     */
    public void setOnPageChangeListener(SimplePageChangeListener listener) {
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     *
     * @param colors colors to indicate the selected tab
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    private void populateTabs() {
        TabClickListener tabClickListener = new TabClickListener();

        // Tabs are added in adapter order, so a tab's child index equals its page index; the
        // click, scroll and badge code rely on this.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            View tabView = null;
            // Mode 0 builds tinted icon tabs and mode 1 builds text tabs, and each tab is also
            // registered in the strip's matching list.
            if (tabMode == 0) {
                ImageView imageView = createIconTab(getContext());
                tabView = imageView;

                imageView.setImageResource(pagerAdapter.getIconResId(i));
                imageView.setColorFilter(ColorUtils.getTintFilterForResource(getContext(), R.color.nav_gray));
                tabStrip.iconViews.add(imageView);
            } else if (tabMode == 1) {
                SplitColorTextView textView = createTextTab(getContext());
                tabView = textView;
                textView.setText(pagerAdapter.getTitle(i));
                tabStrip.textViews.add(textView);
            }
            tabView.setOnClickListener(tabClickListener);
            tabView.setContentDescription(pagerAdapter.getTitle(i));
            tabStrip.addView(tabView);
            // Badge counts are keyed by page index for the strip to draw.
            tabStrip.badgeCounts.put(i, pagerAdapter.getBadgeCount(i));
        }
    }

    void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The target is the tab's left edge plus any drag offset, minus scrollOffset except at
            // the very start. A tab at 300 px with an offset of 50 and a 48 px scrollOffset
            // scrolls to 302, while tab 0 with offset 0 scrolls to 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public void setViewPager(int tabMode, ViewPager viewPager, TabPagerAdapter pagerAdapter) {
        // Removes the old tab views before the new adapter's tabs are built.
        tabStrip.removeAllViews();

        this.tabMode = tabMode;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;

        // With a null pager, the strip is left empty and no listener is set.
        if (viewPager != null) {
            // Uses ViewPager's single-listener setter, which replaces any listener set the same
            // way.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged, used to tell a direct selection apart from one
         * reached by scrolling.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // Moves the strip's indicator by the fractional offset before the bar itself scrolls.
            tabStrip.setScrollPosition(position, positionOffset);

            // Now update the scroll position
            View selectedTitle = tabStrip.getChildAt(position);
            // Converts the fraction into pixels of the current tab's width; halfway across a 200
            // px tab gives 100.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Selection snaps here only when no scroll is running; during a drag or settle,
            // onPageScrolled already moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            // Refreshes the badge of each newly selected page from the adapter.
            tabStrip.setBadgeCount(position, pagerAdapter.getBadgeCount(position));
        }
    }

    class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped tab's index by identity, and changes pages only if that index
            // differs from the current one.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }

    public static class SimplePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    }
}
