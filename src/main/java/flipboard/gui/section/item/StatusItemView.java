/*
 * Renders a status feed item as text above an action bar, with an optional opening quotation
 * image. bind takes the original item's text, falling back to its first URL, turns section links
 * into tappable spans that call openLink, and binds the action bar. onMeasure picks one of three
 * text sizes based on how much of the area the text would fill, and caps the line count to the
 * remaining height. It shows the quotation image and the comment box decoration only when both fit
 * above the text. onLayout then stacks the quote and the text from the top, or centers the text
 * when there is no quote.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import kotlin.Unit;

import com.flipboard.data.models.ValidSectionLink;

import app.ads2.BriefingLauncher;
import app.ads2.FeedTextKt;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.ItemFromServer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;

import app.util.AgentInfoHolder;

/**
 * Item view for status messages.
 */
public class StatusItemView extends MarginLayout implements ItemView {

    /**
     * These children are looked up in onFinishInflate and used by bind, onMeasure and onLayout, so
     * inflation must finish before any of those run.
     */
    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView quotationImage;

    private FeedItem item;
    /**
     * Extra pixels reserved above the content: onMeasure subtracts them from the available height
     * and onLayout adds them to the top.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    private void setTextSizes(int size) {
        textView.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        this.item = item;
        // Non-status items are logged and left unbound, with no tag, text or action bar update.
        if (!item.isStatus()) {
            FlipLog.MAIN.warn("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }
        setTag(item);

        ItemFromServer original = item.findOriginal();

        String text = original.getText();
        if (TextUtils.isEmpty(text) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            // If this status message does not have any text, copy the first URL (if present)
            // into the status so it will be rendered by the text view.
            text = original.getUrls().get(0);
        }

        String finalText = text;
        // Empty text becomes null. Otherwise section links in the text are linkified with the
        // brand red color and the bold serif typeface, and tapping one calls openLink with this
        // item and the second bind argument.
        CharSequence contentText = TextUtils.isEmpty(finalText) ? null : FeedTextKt.linkifyFeedSectionLinks(finalText, original.getSectionLinks(), getResources().getColor(R.color.brand_red),
                FlipboardManager.getFlipboardManager().getBoldSerifTypeface(),
                false,
                sectionLink -> openLink(item, section, sectionLink));

        textView.setText(contentText);
        actionBar.bind(section, item, this);
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) AgentInfoHolder.findActivity(getContext())).registerForContextMenu(this);

        textView = (FLTextView) findViewById(R.id.status_text);
        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationImage = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = getPaddingLeft();
        int childRight = r - l - getPaddingRight();

        int height = b - t;
        int bottom = height - getPaddingBottom();
        int top = topOffset + getPaddingTop();

        if (quotationImage.getVisibility() != View.GONE) {
            layoutChild(quotationImage, top, childLeft, childRight, Gravity.START);
            top += getOuterHeight(quotationImage);
        } else {
            // Without the quote, the text and action bar are centered as a block in the full view
            // height, ignoring padding and topOffset. For a height of 800, text of 300 and a bar
            // of 100, the text starts at 200.
            top = (height - (getOuterHeight(textView) + getOuterHeight(actionBar))) / 2;
        }
        layoutChild(textView, top, childLeft, childRight, Gravity.START);

        layoutChildAt(actionBar, bottom, childLeft, childRight, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Returns Unit because it is passed as a Kotlin function to the linkify call. Boxer builds
     * open the link through the briefing launcher and other builds through SectionLauncher, in
     * both cases with the item's flint ad and the section.
     */
    private Unit openLink(FeedItem item, Section section, ValidSectionLink sectionLink) {
        if (FlipboardManager.getFlipboardManager().isBoxerBuild()) {
            BriefingLauncher.openSectionLink((Activity) AgentInfoHolder.findActivity(getContext()), sectionLink,
                    true, "layout", null, null, item.getFlintAd(), section,
                    "briefing_plus_unknown");
        } else {
            SectionLauncher.fromSectionLink(sectionLink, item.getFlintAd(), section).start(getContext(), "layout");
        }
        return Unit.INSTANCE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        width -= getPaddingLeft() + getPaddingRight();

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSize - topOffset - getPaddingTop() - getPaddingBottom();

        // Measure action bar
        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // Reset to shown on every pass; only the quotation fit check at the end can turn it off
        // again.
        actionBar.setShowCommentBoxDecoration(true);

        // The remaining area of the window where the text can fill
        int textAreaHeight = Math.max(height - actionBar.getMeasuredHeight(), 0);

        // Both thresholds stay 0 when there is no plain text, so the choice then rests on the area
        // check alone: large above 160000 square dp, otherwise normal.
        int minLarge = 0, minNormal = 0;
        float density = getResources().getDisplayMetrics().density;
        float widthDp = width / density;
        float textAreaHeightDp = textAreaHeight / density;
        String statusText = item.findOriginal().getPlainText();

        // For small pieces of text, size the text bigger if it will fit completely.
        // Presently, this means that the amount of text fits in so many lines that
        // the font size is at least the "large" font size, and where at least 80%
        // of the horizontal space in the target number of lines is used by the text.
        if (statusText != null) {
            int sizeLarge = (int) (FlipboardManager.getFlipboardManager().getResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int sizeNormal = (int) (FlipboardManager.getFlipboardManager().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);

            float fill = 0.8f;
            // Characters per line is widthDp / size / 0.8, truncated. For widthDp 360 and size 30
            // that is 15, so a 100-character text needs ceil(100 / 15) = 7 lines.
            int targetLineCount = (int) Math.ceil((float) statusText.length() / (int) (widthDp / sizeLarge / fill));
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // The required area is lines × width × size in dp, scaled by scaledDensity / density.
            // With no font scaling, the example gives 7 × 360 × 30 = 75600.
            minLarge = (int) ((targetLineCount * widthDp * sizeLarge * metrics.scaledDensity) / density);

            targetLineCount = (int) Math.ceil((float) statusText.length() / (int) (widthDp / sizeNormal / fill));
            minNormal = (int) ((targetLineCount * widthDp * sizeNormal * metrics.scaledDensity) / density);
        }
        float textArea = widthDp * textAreaHeightDp;

        // Large needs the area to reach minLarge and also exceed 160000 square dp. A 360 by 500 dp
        // area (180000) with the example text qualifies; a 360 by 400 area (144000) falls to
        // normal if it reaches minNormal, and to small otherwise.
        if (textArea >= minLarge && textArea > 400 * 400) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (textArea >= minNormal) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        // Constrain the text to the area it can fill
        Paint paint = textView.getPaint();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float lineHeight = fontMetrics.bottom - fontMetrics.top;
        // Lines allowed = floor(textAreaHeight / (line height × spacing multiplier + spacing
        // extra)). For 400 px with 50 px lines, multiplier 1 and extra 0, that gives 8.
        int maxLines = (int) Math.floor(textAreaHeight / (lineHeight * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra()));
        textView.setMaxLines(maxLines);
        measureChildView(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(textAreaHeight, MeasureSpec.AT_MOST));

        int spaceLeftAboveText = textAreaHeight - getOuterHeight(textView);

        // Only show opening quotation mark if it will fit
        quotationImage.setVisibility(View.VISIBLE);
        // The quote is made visible before measuring so that its outer height is known for the fit
        // check.
        measureChildView(quotationImage, widthMeasureSpec, heightMeasureSpec);
        int spaceNeededAboveText = getOuterHeight(quotationImage) + getOuterHeight(actionBar.getCommentBoxDecorationView());
        // When they don't fit, the quote and the comment box decoration are hidden together, which
        // also switches onLayout to the centered arrangement.
        if (spaceNeededAboveText > spaceLeftAboveText) {
            quotationImage.setVisibility(View.GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }
}
