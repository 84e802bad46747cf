/*
 * Draws hairline dividers over the item views of a section page. It uses the page template's areas
 * to tell which item edges lie inside the page rather than on its border. setContent supplies the
 * template, items and item views, matches the views to areas by index and requests a redraw.
 * setSubViewsOrientation picks the landscape or portrait geometry for the next draw. Area
 * positions and sizes are compared against 1, the full page extent.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Draws divider lines between the item views of a section page.
 */
public class SectionPageDividerView extends View {
    private boolean landscape;
    private Paint dividerPaint;
    private SectionPageTemplate pageTemplate;
    private List<FeedItem> items;
    private List<FeedItemView> itemViews;
    private boolean skipMedia;

    public SectionPageDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds to the given decimal places so that summed area fractions land exactly on the page
     * edge. For example, 0.6666 + 0.3333 = 0.9999, which times 1000 rounds to 1000 and gives 1.0.
     * The item then counts as reaching the edge and gets no divider there.
     */
    private float roundTo(float value, int decimalPlaces) {
        float multipleBy = (int) Math.pow(10, decimalPlaces);
        return (Math.round(value * multipleBy) / multipleBy);
    }

    private void initPaint() {
        dividerPaint = new Paint();
        dividerPaint.setColor(AndroidUtils.resolveThemeColor(getContext(), R.attr.dividerDefault));
        dividerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws hairlines, one pixel wide regardless of canvas scaling.
        dividerPaint.setStrokeWidth(0F);
    }

    public void setContent(SectionPageTemplate template, List<FeedItem> items, List<FeedItemView> itemViews, boolean skipMedia) {
        this.pageTemplate = template;
        this.items = items;
        this.itemViews = itemViews;
        this.skipMedia = skipMedia;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (itemViews != null) {
            int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
            for (int i = 0; i < itemViews.size(); i++) {
                // The template must have an area for every item view at the same index.
                // pageTemplate must also be set whenever itemViews is.
                SectionPageTemplate.Area tileArea = pageTemplate.getAreas(landscape).get(i);
                View itemView = itemViews.get(i).getView();

                // Checks the first item, not item i, so the result is the same on every pass. On
                // phones with more than one item, the whole page gets no dividers when media is
                // skipped or the lead item is an image or video.
                if (items != null && items.size() > 1) {
                    FeedItem item = items.get(0);
                    if (FlipboardManager.getFlipboardManager().isNotTablet() && (skipMedia || item.isImage() || item.isVideo())) {
                        continue;
                    }
                }

                float itemAreaPendingHeight = tileArea.getHeight(landscape);
                float itemAreaX = tileArea.getX(landscape);
                float itemAreaWidth = tileArea.getWidth(landscape);
                // Turns the area's right edge into a page fraction, so a value below 1 means
                // another area lies to its right.
                itemAreaWidth = roundTo(itemAreaWidth + itemAreaX, 3); //to avoid rounding errors
                int itemLeft = itemView.getLeft();
                int itemRight = itemView.getRight();
                int itemTop = itemView.getTop();
                float itemAreaY = tileArea.getY(landscape);
                itemAreaPendingHeight = roundTo(itemAreaY + itemAreaPendingHeight, 3); //to avoid rounding errors
                int itemBottom = itemView.getBottom();

                // Vertical line
                if (itemAreaWidth < 1) {
                    canvas.drawLine(itemRight, itemTop, itemRight, itemBottom, dividerPaint);
                }

                // Horizontal line
                if (itemAreaPendingHeight < 1) {
                    // An item is inset by itemSpace on each side that touches the page border. For
                    // example, an area at x 0 with width 0.5 gets a left inset, no right inset,
                    // and also a vertical line at its right edge.
                    int leftAdjustment = itemAreaX > 0 ? 0 : itemSpace;
                    int rightAdjustment = itemAreaWidth < 1 ? 0 : itemSpace;
                    canvas.drawLine(itemLeft + leftAdjustment, itemBottom, itemRight - rightAdjustment, itemBottom, dividerPaint);
                }
            }
        }
    }

    /**
     * Does not invalidate; the new orientation takes effect at the next draw.
     */
    protected void setSubViewsOrientation(boolean landscape) {
        this.landscape = landscape;
    }

}
