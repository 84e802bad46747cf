/*
 * Row of ad call-to-action buttons drawn over an optional gradient background. setButtons replaces
 * the button views and keeps their colors in a parallel list. dispatchDraw strokes a rounded
 * outline in each button's color before the children are drawn. onMeasure gives each button an
 * equal share of the width, then re-measures all of them to the largest width and height. onLayout
 * centers the row horizontally with a fixed gap. A click logs the ad click, then either plays the
 * ad video or opens the button's link, using the ad and videoInfo stored by setVideoInfo.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads2.VideoIntentFactory;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.service.FeedAdManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdButtonGroup extends ViewGroup {
    /**
     * Full-size gradient view, added as the first child so it sits behind the buttons. It is
     * hidden when there are no buttons or the ad disables the gradient.
     */
    private final View background;
    private final int buttonGap;
    private final RectF buttonRect;
    /**
     * Index i holds the color of buttonViews index i; setButtons fills both lists in the same
     * loop.
     */
    private final List<Integer> buttonColors;
    private final List<View> buttonViews;
    private final int cornerRadius;
    Ad ad;
    Ad.VideoInfo videoInfo;
    private final Paint strokePaint;

    public AdButtonGroup(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    private View createButtonView(final Section section, final Ad.Button button, final List<String> pageUsages) {
        View buttonView = View.inflate(getContext(), R.layout.ad_button, null);
        FLMediaView iconView = (FLMediaView) buttonView.findViewById(R.id.image);
        TextView textView = (TextView) buttonView.findViewById(R.id.text);
        // When a button has no icon URL, its image view is hidden.
        if (button.icon_url != null) {
            ImageLoader.newBuilder(getContext()).loadUrl(button.icon_url).intoMediaView(iconView);
        } else {
            iconView.setVisibility(View.GONE);
        }
        int color = button.getColor();
        // Text uses the button color's RGB at full alpha. The pressed background below uses the
        // same RGB at alpha 50.
        textView.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
        textView.setText(button.text);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedAdManager.logAdClick(pageUsages, AdButtonGroup.this.ad);
                // Video needs both video_supported and videoInfo. If videoInfo has no url, the
                // click only logs and does not fall back to the link.
                if (button.video_supported && AdButtonGroup.this.videoInfo != null) {
                    if (AdButtonGroup.this.videoInfo.url != null) {
                        VideoIntentFactory.launchAdVideo(AdButtonGroup.this.getContext(), AdButtonGroup.this.videoInfo, section);
                    }
                } else {
                    // Casts the context to FlipboardActivity, so this view must be inside one.
                    FeedAdManager.openAdLink((FlipboardActivity) AdButtonGroup.this.getContext(), section, AdButtonGroup.this.ad, button.click_url);
                }
            }
        });
        StateListDrawable stateListDrawable = new StateListDrawable();
        float[] radii = new float[8];
        // Eight radii cover an x and y radius for each of the four corners, all set to
        // cornerRadius.
        Arrays.fill(radii, (float) this.cornerRadius);
        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        // The fill is listed for a single state only; in every other state the background draws
        // nothing.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, shapeDrawable);
        buttonView.setBackground(stateListDrawable);
        return buttonView;
    }

    /**
     * Removes and clears the old buttons first, so calling this again replaces the buttons instead
     * of adding to them.
     */
    public synchronized void setButtons(Section section, Ad.ButtonInfo buttonInfo, List<String> pageUsages) {
        boolean hideBackground;
        for (View view : this.buttonViews) {
            removeView(view);
        }
        this.buttonViews.clear();
        this.buttonColors.clear();
        // With null info or a null button list, no buttons are added and the background is hidden;
        // otherwise disable_gradient decides.
        if (buttonInfo == null || buttonInfo.buttons == null) {
            hideBackground = true;
        } else {
            FeedAdManager.log.debug("ad has buttons: %s", buttonInfo);
            for (Ad.Button button : buttonInfo.buttons) {
                View createButtonView = createButtonView(section, button, pageUsages);
                this.buttonViews.add(createButtonView);
                this.buttonColors.add(Integer.valueOf(button.getColor()));
                addView(createButtonView);
            }
            hideBackground = buttonInfo.disable_gradient;
        }
        this.background.setVisibility(hideBackground ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int size = this.buttonViews.size();
        for (int i = 0; i < size; i++) {
            View view = this.buttonViews.get(i);
            this.strokePaint.setColor(this.buttonColors.get(i).intValue());
            // A pressed button's outline is drawn fully opaque, and others at 128 of 255.
            this.strokePaint.setAlpha(view.isPressed() ? 255 : 128);
            this.buttonRect.set((float) view.getLeft(), (float) view.getTop(), (float) view.getRight(), (float) view.getBottom());
            canvas.drawRoundRect(this.buttonRect, (float) this.cornerRadius, (float) this.cornerRadius, this.strokePaint);
        }
        // The outlines are drawn before the children, so each button's own content is drawn on top
        // of its outline.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.background.getVisibility() != GONE) {
            this.background.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        int size = this.buttonViews.size();
        if (size > 0) {
            // Example: width 400, left and right padding 10 each, gap 20 and two buttons of 150
            // each. Available width is 400-20-20 = 360, the start is (360-300)/2+10 = 40, and the
            // buttons span 40–190 and 210–360.
            int availableHeight = (getMeasuredHeight() - getPaddingTop()) - getPaddingBottom();
            int availableWidth = ((getMeasuredWidth() - getPaddingLeft()) - getPaddingRight()) - ((size - 1) * this.buttonGap);
            int totalButtonWidth = 0;
            for (View view : this.buttonViews) {
                totalButtonWidth += view.getMeasuredWidth();
            }
            int buttonLeft = ((availableWidth - totalButtonWidth) / 2) + getPaddingLeft();
            for (View view : this.buttonViews) {
                int buttonHeight = view.getMeasuredHeight();
                // The vertical offset is half the leftover padded height, counted from the top
                // padding.
                int buttonTop = ((availableHeight - buttonHeight) / 2) + getPaddingTop();
                int buttonRight = view.getMeasuredWidth() + buttonLeft;
                view.layout(buttonLeft, buttonTop, buttonRight, buttonHeight + buttonTop);
                buttonLeft = buttonRight + this.buttonGap;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (this.background.getVisibility() != GONE) {
            this.background.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int buttonCount = this.buttonViews.size();
        if (buttonCount > 0) {
            // Each button is capped at an equal share. With the numbers above, that is
            // (400-10-10-20)/2 = 180.
            int buttonWidthSpec = MeasureSpec.makeMeasureSpec((((width - getPaddingLeft()) - getPaddingRight()) - ((buttonCount - 1) * this.buttonGap)) / buttonCount, MeasureSpec.AT_MOST);
            int buttonHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            int maxButtonWidth = 0;
            int maxButtonHeight = 0;
            for (View view : this.buttonViews) {
                view.measure(buttonWidthSpec, buttonHeightSpec);
                maxButtonWidth = Math.max(maxButtonWidth, view.getMeasuredWidth());
                maxButtonHeight = Math.max(maxButtonHeight, view.getMeasuredHeight());
            }
            // The second pass gives every button the widest width and tallest height from the
            // first pass, so all buttons are the same size.
            int exactWidthSpec = MeasureSpec.makeMeasureSpec(maxButtonWidth, MeasureSpec.EXACTLY);
            int exactHeightSpec = MeasureSpec.makeMeasureSpec(maxButtonHeight, MeasureSpec.EXACTLY);
            for (View view : this.buttonViews) {
                view.measure(exactWidthSpec, exactHeightSpec);
            }
        }
    }

    /**
     * The only place ad is set; click logging and link opening read it, so this should be called
     * before any button is clicked.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    public AdButtonGroup(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        this.buttonViews = new ArrayList(2);
        this.buttonColors = new ArrayList(2);
        this.strokePaint = new Paint();
        this.buttonRect = new RectF();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        // Stroke width, corner radius and gap all come from dimension resources once, at
        // construction.
        this.strokePaint.setStrokeWidth((float) getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));
        this.cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
        this.buttonGap = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);
        View view = new View(context);
        this.background = view;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.background.setBackgroundResource(R.drawable.gradient_ad_buttons);
        addView(this.background);
    }
}
