/*
 * Horizontal row of tab views that paints a thin underline, a sliding selection indicator and
 * badge dots, and recolors icon and text tabs as the selection moves. setScrollPosition stores the
 * current page and drag fraction, retints the nearest icon and invalidates. onDraw then
 * interpolates the indicator between that tab and the next, blends their colors, and passes the
 * indicator span to every text tab. iconViews, textViews and badgeCounts are filled from outside
 * by tab index, so child index, list index and page index must agree. onMeasure widens narrow tabs
 * when the tabs alone would not fill the row.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.SplitColorTextView;

import java.util.ArrayList;
import java.util.List;

import app.util.AgentInfoHolder;
import app.util.ColorUtils;

/**
 * Row of tabs that draws the underline, the selected indicator and badge dots.
 */
class TabStripLayout extends LinearLayout {
    private final int indicatorHeight;
    private final Paint indicatorPaint;
    private final int underlineHeight;
    private final Paint underlinePaint;
    private final Paint badgePaint;
    private final IndicatorColors indicatorColors;
    private final int badgeRadius;

    /**
     * Page index and drag fraction (0 up to but not including 1) from the last setScrollPosition;
     * onDraw reads both.
     */
    private int selectedPosition;
    private float positionOffset;

    public final List<ImageView> iconViews = new ArrayList<>(5);
    public ArrayList<SplitColorTextView> textViews = new ArrayList<>();
    public final SparseIntArray badgeCounts = new SparseIntArray(5);
    /**
     * Scratch list reused by each onMeasure pass and cleared at the end of it.
     */
    private final List<View> narrowViews = new ArrayList<>(5);
    private int selectedTextColor;
    private int unselectedTextColor;
    /**
     * Index of the icon that currently has the selected tint, or -1 before any icon is tinted.
     */
    private int highlightedIndex = -1;
    private ColorFilter unselectedFilter;
    private ColorFilter selectedFilter;
    private boolean dividerHidden;

    TabStripLayout(Context context) {
        this(context, null);
    }

    TabStripLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; this turns drawing on so the underline, indicator
        // and badges appear.
        setWillNotDraw(false);

        final Resources res = getResources();
        final DisplayMetrics density = res.getDisplayMetrics();
        final int foregroundColor = AndroidUtils.resolveThemeColor(context, android.R.attr.colorForeground);
        // The underline uses the theme's foreground color at alpha 0x0B out of 0xFF.
        final int underlineColor = withAlpha(foregroundColor, (byte) 0x0B);
        selectedTextColor = AndroidUtils.getColorById(context, R.color.brand_red);
        unselectedTextColor = AndroidUtils.getColorById(context, R.color.nav_gray);
        unselectedFilter = ColorUtils.getTintFilterForResource(context, R.color.nav_gray);
        selectedFilter = ColorUtils.getTintFilter(selectedTextColor);
        indicatorColors = new IndicatorColors();
        // Starts with a single indicator color, so every tab shares it until
        // setSelectedIndicatorColors replaces the set.
        indicatorColors.setColors(selectedTextColor);

        underlineHeight = (int) (2 * density.density);

        underlinePaint = new Paint();
        underlinePaint.setColor(underlineColor);

        indicatorHeight = res.getDimensionPixelSize(R.dimen.tab_strip_selected_indicator_height);
        indicatorPaint = new Paint();
        badgeRadius = (int) (3 * density.density);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(selectedTextColor);
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        // Rounds to the nearest tab: page 1 with offset 0.6 gives 2, and with 0.4 gives 1, so the
        // icon tint switches halfway through a drag.
        final int index = (int) (position + positionOffset + 0.5f);
        // Tinting happens only in icon mode and only when the nearest tab changes; the previous
        // icon is untinted first.
        if (!iconViews.isEmpty() && index != highlightedIndex) {
            if (highlightedIndex != -1) {
                iconViews.get(highlightedIndex).setColorFilter(unselectedFilter);
            }
            iconViews.get(index).setColorFilter(selectedFilter);
            highlightedIndex = index;
        }
        invalidate();
    }

    public void setDividerHidden(boolean dividerHidden) {
        this.dividerHidden = dividerHidden;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        selectedFilter = ColorUtils.getTintFilter(selectedTextColor);
    }

    public void setUnselectedTextColor(int color) {
        unselectedTextColor = color;
        unselectedFilter = ColorUtils.getTintFilter(unselectedTextColor);
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     *
     * @param colors colors to indicate the selected tab
     */
    void setSelectedIndicatorColors(int... colors) {
        indicatorColors.setColors(colors);

        invalidate();
    }

    void setBadgeCount(int position, int count) {
        // Redraws only when the count for that position actually changes.
        if (badgeCounts.get(position) != count) {
            badgeCounts.put(position, count);

            invalidate();
        }
    }

    @Override
    public int getLayoutDirection() {
        // Fixed to left-to-right so that the on-screen order of children matches tab index order,
        // which the indicator and color split arithmetic assume.
        return LAYOUT_DIRECTION_LTR;
    }

    /**
     * Manages the drawing of the tab strip: underline, indicators and badges.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        if (!dividerHidden) {
            canvas.drawRect(0, height - underlineHeight, getWidth(), height, underlinePaint);
        }
        if (childCount > 0) {
            // Thick colored underline below the current selection
            final View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColors.colorAt(selectedPosition);

            // Mid-drag toward the next tab, both edges move linearly. Moving from a tab at 0 to
            // 100 toward one at 100 to 250 with offset 0.5, the indicator spans 50 to 175.
            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = indicatorColors.colorAt(selectedPosition + 1);
                if (color != nextColor) {
                    color = AgentInfoHolder.blendColors(color, nextColor, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                                (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                                (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);

            for (int i = 0; i < badgeCounts.size(); i++) {
                // Each positive count draws a dot 30% in from the icon's right edge and 30% down
                // from its top; the key is used as an index into iconViews.
                if (badgeCounts.valueAt(i) > 0) {
                    ImageView imageView = iconViews.get(badgeCounts.keyAt(i));
                    float cy = imageView.getTop() + (imageView.getHeight() * 0.3f);
                    float cx = imageView.getRight() - (imageView.getWidth() * 0.3f);
                    canvas.drawCircle(cx, cy, badgeRadius, badgePaint);
                }
            }
            for (SplitColorTextView textView : textViews) {
                // The indicator span is given relative to each label's left edge. For a span of 50
                // to 175 and a label starting at 100, the split runs from -50 to 75.
                int splitLeftIndex = left - textView.getLeft();
                int splitRightIndex = right - textView.getLeft();
                textView.setColorSplit(unselectedTextColor, selectedTextColor, splitLeftIndex, splitRightIndex);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int childCount = getChildCount();
        if (childCount > 0) {
            // Tabs narrower than an even share go to narrowViews; wider tabs keep their width,
            // which is taken out of the space left to share.
            final int evenWidth = widthSize / childCount;
            int forcedWidth = widthSize;
            int rawWidth = 0;
            for (int i = 0; i < childCount; i++) {
                final View tabView = getChildAt(i);
                final int testWidth = tabView.getMeasuredWidth();
                if (testWidth < evenWidth) {
                    narrowViews.add(tabView);
                } else {
                    forcedWidth -= testWidth;
                }
                rawWidth += testWidth;
            }

            // For a width of 600 and tabs of 120, 150 and 250, the even share is 200. That leaves
            // 350 after the wide tab, and the raw total of 520 falls short, so each narrow tab is
            // remeasured to 175.
            if (rawWidth < widthSize) {
                forcedWidth /= narrowViews.size();
                for (View view : narrowViews) {
                    // Heights stay at their already measured values; only the widths are forced.
                    view.measure(MeasureSpec.makeMeasureSpec(forcedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            narrowViews.clear();
        }
    }

    /**
     * Colors for tab indicators. These are treated as a circular array.
     * Providing one color will mean that all tab indicators are the same color.
     */
    static class IndicatorColors {
        private int[] colors;

        public final int colorAt(int position) {
            // Cycles through the colors by position: with two colors, position 3 uses the second.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
