/*
 * Draws a page indicator for a carousel, either a row of dots or a horizontal bar split into equal
 * segments. The style is chosen once at construction by comparing the section sort string with a
 * string resource. The owner pushes the current page and fractional scroll offset through
 * setScrollPosition, which redraws, and the page count through setIndicatorCount, which also
 * remeasures. In bar style the colors depend on the carousel view's dark-position answer for the
 * current and next page, and they blend between two palettes while scrolling between pages whose
 * answers differ.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import flipboard.core.R;

public class CarouselIndicator extends View {
    private Paint paint;

    /**
     * Dot-style top padding in dp; bar style uses zero instead.
     */
    private static float dotSizeDp = 14;

    private int indicatorCount;
    private int currentIndex;

    private int horizontalPadding;
    private int paddingTop;
    private int dotRadius;
    private int barHeight;
    private boolean useBarStyle;
    /**
     * Fraction of the way from currentIndex toward the next page, as passed to setScrollPosition;
     * zero when the carousel is settled.
     */
    private float positionOffset;
    private CarouselView carouselView;

    public CarouselIndicator(Context context, String sectionSort, CarouselView carouselView) {
        super(context);
        indicatorCount = 0;
        currentIndex = 0;
        useBarStyle = false;
        positionOffset = 0;
        if (context.getString(R.string.line).equals(sectionSort)) {
            useBarStyle = true;
        }
        this.carouselView = carouselView;
        initViews();
    }

    private void drawDots(Canvas canvas) {
        int dx = dotRadius;
        int dy = paddingTop + dotRadius;
        // Rounds the fractional position to the nearest dot, so the highlight jumps once the
        // scroll passes halfway; e.g. index 2 with offset 0.6 gives (int) 3.1 = 3.
        int selectedIndex = (int) (currentIndex + positionOffset + 0.5f);
        for (int i = 0; i < indicatorCount; ++i) {
            paint.setColor(selectedIndex == i ? getSelectedColor() : getUnselectedColor());
            canvas.drawCircle(dx, dy, dotRadius, paint);
            // Each dot advances by one diameter plus the horizontal padding, the same spacing
            // onMeasure uses for the width.
            dx += horizontalPadding + dotRadius * 2;
        }
    }

    private void drawBar(Canvas canvas) {
        // Width of one page segment: the view width minus padding on both sides, divided by the
        // page count.
        int countWidth = Math.round((getWidth() - horizontalPadding * 2) / indicatorCount);
        int dy = paddingTop + barHeight;
        float progress = (currentIndex + positionOffset);
        // Left edge of the selected segment, which slides continuously with the offset; e.g. 100
        // px segments, 16 px padding, index 1 and offset 0.5 give 1.5 * 100 + 16 = 166.
        float ia = (progress) * countWidth + horizontalPadding;
        // Three rects: unselected track before the selected segment, the selected segment, then
        // unselected track to the right padding.
        paint.setColor(getUnselectedColor());
        canvas.drawRect(horizontalPadding, paddingTop, ia, dy, paint);
        paint.setColor(getSelectedColor());
        canvas.drawRect(ia, paddingTop, ia + countWidth, dy, paint);
        paint.setColor(getUnselectedColor());
        canvas.drawRect(ia + countWidth, paddingTop,  getWidth() - horizontalPadding, dy, paint);
    }

    private void initViews() {
        // Bar style gets no top padding, so its height is only the bar height.
        paddingTop = AgentInfoHolder.dpToPx(useBarStyle ? 0 : dotSizeDp, getContext());
        horizontalPadding = AgentInfoHolder.dpToPx(16, getContext());
        barHeight = AgentInfoHolder.dpToPx(2, getContext());
        dotRadius = AgentInfoHolder.dpToPx(3, getContext());
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(AndroidUtils.getColorById(getContext(), R.color.white_50));
    }

    private boolean hasTargetPage() {
        // While settled the current page decides; once any offset exists the next page decides.
        return (positionOffset == 0) ? carouselView.isDarkPosition(currentIndex) : carouselView.isDarkPosition(currentIndex + 1);
    }

    private boolean isSelectionChanging() {
        // True only mid-scroll between two pages whose dark flags differ, which is the only case
        // where colors are blended.
        return (positionOffset > 0 && carouselView.isDarkPosition(currentIndex) != carouselView.isDarkPosition(currentIndex + 1));
    }

    private int getSelectedColor() {
        int white = AndroidUtils.getColorById(getContext(), R.color.white);
        int red = AndroidUtils.getColorById(getContext(), R.color.brand_red);
        if (useBarStyle) {
            if (isSelectionChanging()) {
                // Blends by positionOffset, moving from the current page's color toward the next
                // page's as the scroll progresses.
                return hasTargetPage() ? AgentInfoHolder.blendColors(red, white, positionOffset)
                        : AgentInfoHolder.blendColors(white, red, positionOffset);
            } else {
                return hasTargetPage() ? white : red;
            }
        }

        // Dot style always draws the selected dot in plain white.
        return AndroidUtils.getColorById(getContext(), R.color.white);
    }

    private int getUnselectedColor() {
        int whiteTranslucent = AndroidUtils.getColorById(getContext(), R.color.white_50);
        int grey = AndroidUtils.getColorById(getContext(), R.color.separator_light);
        if (useBarStyle) {
            if (isSelectionChanging()) {
                return hasTargetPage() ? AgentInfoHolder.blendColors(grey, whiteTranslucent, positionOffset)
                        : AgentInfoHolder.blendColors(whiteTranslucent, grey, positionOffset);
            } else {
                return hasTargetPage() ? grey : whiteTranslucent;
            }

        }
        return AndroidUtils.getColorById(getContext(), R.color.white_50);
    }

    public void setScrollPosition(int position, float positionOffset) {
        currentIndex = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (useBarStyle) {
            drawBar(canvas);
        } else {
            drawDots(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth;
        int measureHeight;
        if (indicatorCount == 0) {
            measureWidth = 0;
            measureHeight = 0;
        } else {
            if (useBarStyle) {
                measureWidth = MeasureSpec.getSize(widthMeasureSpec);
                measureHeight = paddingTop + barHeight;
            } else {
                // Count diameters plus count minus one gaps; e.g. 3 dots with a 3 px radius and 16
                // px padding give 3 * 6 + 16 * 2 = 50.
                measureWidth = (indicatorCount * (dotRadius * 2)) + horizontalPadding * (indicatorCount - 1);
                // Top padding is counted twice to leave the same space below the dots.
                measureHeight = (paddingTop * 2) + (dotRadius * 2);
            }
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }

    public void setIndicatorCount(int count) {
        // An unchanged count skips the relayout and redraw.
        if (indicatorCount != count) {
            indicatorCount = count;
            requestLayout();
            invalidate();
        }
    }
}
