/*
 * Draws a page scrubber: an optional left label, a seek bar, a right label and a busy spinner,
 * laid out in one horizontally centered row. The seek bar runs on a fixed 0–10000 scale that maps
 * to page positions 0 to numberOfPages - 1 in both directions. setPosition converts a page to
 * progress, and user drags convert progress back to a page that is reported to the
 * ScrubberListener. onMeasure caps the seek bar width at one dot image per page, and onLayout
 * places each child by its measured width.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import app.ads2.SnackbarHelper;

import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private SeekBar seekBar;
    private FLBusyView spinner;
    private ScrubberListener listener;

    /**
     * Number of pages the seek bar spans; it sets the progress step for each page and the seek
     * bar's maximum width.
     */
    private int numberOfPages = 5;
    /**
     * Last page shown or reported; onProgressChanged compares against it so the listener hears
     * only real page changes.
     */
    private int position;
    /**
     * Tallest of the spinner, the right label and the seek bar's layout height, computed in
     * onMeasure and exposed through getMeasuredChildHeight.
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private int maxChildHeight() {
        int max = 0;
        for (int i = this.getChildCount() - 1; i >= 0; --i) {
            max = Math.max(getChildAt(i).getMeasuredHeight(), max);
        }
        return max;
    }

    /**
     * Returns top and bottom for a child centered in a band of the given height that ends at
     * bottom. For example, with bottom 60, a band of 40 and a child 20 tall, the child's bottom is
     * 60 - (40 - 20) / 2 = 50 and its top is 30.
     */
    private int[] computeVerticalBounds(View child, int height, int bottom) {
        int[] bounds = new int[2];
        int top = bottom - (height - child.getMeasuredHeight()) / 2;
        bounds[0] = top - child.getMeasuredHeight();
        bounds[1] = top;
        return bounds;
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);

        leftLabel = (FLStaticTextView) this.findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) this.findViewById(R.id.section_scrubber_right_label);
        seekBar = (SeekBar) this.findViewById(R.id.section_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // The 10000 steps give fine progress resolution whatever the page count is.
        seekBar.setMax(10000);
        spinner = (FLBusyView) this.findViewById(R.id.section_scrubber_spinner);
    }

    /**
     * Paints the labels, and the seek bar as it would look on pageNumber, onto another canvas,
     * then moves the seek bar back to the current position so the live scrubber is left as it was.
     */
    public void drawForPage(Canvas canvas, int pageNumber) {
        SnackbarHelper.trace("SectionScrubber:drawForPage");
        if (leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }

        if (rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }

        int oldPosition = this.position;
        this.setPosition(pageNumber);

        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(canvas);
        this.setPosition(oldPosition);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        final int childHeight = maxChildHeight();
        int width = r - l;
        int currentLeft;

        int[] verticalBounds;

        int childWidth = spinner.getMeasuredWidth();
        // Starts after one spinner width plus half the space left over by the two spinners, the
        // labels, the seek bar and two gaps, which centers the row. For example, width 400,
        // spinner 20, labels 30 each, seek bar 200 and gap 10 give 20 + (400 - 40 - 280) / 2 = 60.
        currentLeft = childWidth + (width - childWidth * 2 - (leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space) * 2)) / 2;
        if (leftLabel.getVisibility() != GONE) {
            verticalBounds = this.computeVerticalBounds(leftLabel, childHeight, height);
            leftLabel.layout(currentLeft, verticalBounds[0], currentLeft + leftLabel.getMeasuredWidth(), verticalBounds[1]);
        }

        // The cursor moves past the left label's measured width even when that label is gone.
        currentLeft += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        verticalBounds = this.computeVerticalBounds(seekBar, childHeight, height);
        seekBar.layout(currentLeft, verticalBounds[0], currentLeft + seekBar.getMeasuredWidth(), verticalBounds[1]);

        currentLeft += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        if (rightLabel.getVisibility() != GONE) {
            verticalBounds = this.computeVerticalBounds(rightLabel, childHeight, height);
            rightLabel.layout(currentLeft, verticalBounds[0], currentLeft + rightLabel.getMeasuredWidth(), verticalBounds[1]);
        }

        currentLeft += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        verticalBounds = this.computeVerticalBounds(spinner, childHeight, height);

        spinner.layout(currentLeft, verticalBounds[0], currentLeft + spinner.getMeasuredWidth(), verticalBounds[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;

        // UNSPECIFIED lets the labels and the spinner take their natural size.
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(childSpec, childSpec);
            rightLabel.measure(childSpec, childSpec);
        }

        spinner.measure(childSpec, childSpec);

        int childWidth = spinner.getMeasuredWidth();
        measuredChildHeight = Math.max(
            spinner.getMeasuredHeight(),
            rightLabel.getMeasuredHeight()
        );

        // Reserves room for the spinner plus two gaps, doubled, plus both labels and the small gap
        // before the spinner; whatever remains is the most the seek bar may take.
        int reservedSpace = (childWidth + getResources().getDimensionPixelSize(R.dimen.item_space) * 2) * 2 + leftLabel.getMeasuredWidth() + rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int seekBarWidth = width - reservedSpace;

        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        measuredChildHeight = Math.max(measuredChildHeight, params.height);

        int dotWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null).getMinimumWidth();
        // For example, 5 pages and a 24 px dot allow at most 120 px, however wide the view is.
        seekBarWidth = Math.min(numberOfPages * dotWidth, seekBarWidth);
        seekBar.measure(
            MeasureSpec.makeMeasureSpec(seekBarWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
        );

        // The view is as tall as its tallest measured child.
        this.setMeasuredDimension(width, this.maxChildHeight());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps progress back to the nearest page: with 5 pages, progress 6000 gives round(4 *
            // 0.6) = 2.
            int newPosition = (int) (Math.round((numberOfPages - 1) * 1.0 / 10000.0 * progress));
            // The position is only updated while a listener is set, and an unchanged page is not
            // reported again.
            if (listener != null && newPosition != position) {
                position = newPosition;
                listener.onPositionChanged(position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onScrubbingFinished();
        }
    }

    public void setLeftLabelClick(OnClickListener l) {
        leftLabel.setOnClickListener(l);
    }

    public void setLoading(boolean loading) {
        SnackbarHelper.trace("SectionScrubber:setLoading");
        if (loading) {
            spinner.setVisibility(VISIBLE);
        } else {
            spinner.setVisibility(INVISIBLE);
        }
    }

    /**
     * An unchanged count does nothing. Otherwise the seek bar is asked for a new layout, because
     * its width limit depends on the page count, and the current page is mapped onto the new
     * scale.
     */
    public void setNumberOfPages(int n) {
        SnackbarHelper.trace("SectionScrubber:setNumberOfPages");
        if (n != numberOfPages) {
            numberOfPages = n;
            seekBar.requestLayout();
            setPosition(position);
        }
    }

    /**
     * Converts a page to progress: page 2 of 5 gives 2 / 4 * 10000 = 5000. The listener is not
     * told, because onProgressChanged ignores changes that do not come from the user.
     */
    public void setPosition(int n) {
        SnackbarHelper.trace("SectionScrubber:setPosition");
        float progress = n * 1.0F / (numberOfPages - 1) * seekBar.getMax();
        seekBar.setProgress(Math.round(progress));
        position = n;
    }

    public void setRightLabelClick(OnClickListener l) {
        rightLabel.setOnClickListener(l);
    }

    public void setScrubberListener(ScrubberListener l) {
        listener = l;
    }

    public interface ScrubberListener {
        void onPositionChanged(int newPosition);

        void onScrubbingFinished();
    }


}
