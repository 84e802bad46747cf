/*
 * Shows one compact row for a feed item: a price if the item has one, otherwise attribution text
 * or a topic tag depending on attributionType, plus an overflow button that dispatches an item
 * action bar action for the item. bind chooses each child's content and visibility, and
 * setInverted switches text color, background and overflow styling between light and dark. bind
 * reapplies the stored inverted flag to the overflow button, so the two can be called in either
 * order.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.ads2.ActionTracker;
import app.ads2.SnackbarHelper;

import app.util.AgentInfoHolder;
import app.util.StringUtils;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * This class includes attribution and the overflow button
 */
public class AttributionSmall extends LinearLayout implements SectionItemView {
    private FLTextView titleView;
    private TopicTagView topicTagView;
    private FLChameleonImageView overflowButton;
    private boolean inverted;
    private boolean touchFeedbackDisabled;
    /**
     * Read from the showTimeStamp XML attribute, false by default, and passed on to the
     * attribution text builder.
     */
    private boolean showTimeStamp = false;

    /**
     * Any value other than "author" makes bind show the topic tag instead of attribution text.
     */
    String attributionType = "author";

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Start padding uses the item spacing, top and bottom 2dp, end none. When attrs is null
        // the styled attributes simply return the given default.
        int verticalPadding = AgentInfoHolder.dpToPx(getContext(), 2.0f);
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.item_space), verticalPadding, 0, verticalPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.attribution_item_small, this);
        this.titleView = (FLTextView) findViewById(R.id.attribution_title);
        this.topicTagView = (TopicTagView) findViewById(R.id.attribution_topic_tag);
        this.overflowButton = (FLChameleonImageView) findViewById(R.id.item_action_bar_overflow);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AttributionSmall);
        showTimeStamp = typedArray.getBoolean(R.styleable.AttributionSmall_showTimeStamp, showTimeStamp);
        typedArray.recycle();
    }

    private void updateOverflowState(boolean inverted) {
        SnackbarHelper.applyInverted(overflowButton, inverted, false);
    }

    /**
     * The title is set INVISIBLE rather than GONE when empty, so only VISIBLE counts; returns
     * false when none of the three children is VISIBLE.
     */
    public boolean hasVisibleContent() {
        return (this.titleView.getVisibility() == VISIBLE || this.topicTagView.getVisibility() == VISIBLE || this.overflowButton.getVisibility() == VISIBLE);
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        final String priceString;
        setTag(item);

        // A non-empty price takes priority over both the attribution text and the topic tag.
        priceString = item.getItemPrice();
        if (!TextUtils.isEmpty(priceString)) {
            //set price string
            titleView.setVisibility(VISIBLE);
            titleView.setText(priceString);
            //clear topic tag
            topicTagView.setVisibility(View.GONE);
        } else if (attributionType.equals("author")) {
            //set attribution name

            CharSequence str = SectionTextHelper.getAttributionText(getContext(), section, item, 0, showTimeStamp, false, false);
            if (!StringUtils.isEmpty(str)) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(str);
            } else {
                // INVISIBLE keeps the title's space in the row, unlike GONE.
                titleView.setVisibility(INVISIBLE);
            }

            //clear topic tag
            topicTagView.setVisibility(View.GONE);
        } else {
            //clear attribution name
            titleView.setVisibility(INVISIBLE);
            //set topic tag
            FeedSectionLink tag = item.getTopicSectionLink();
            if (tag != null && !TextUtils.isEmpty(tag.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bindTopic(section, item, tag);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // The overflow button only appears when the item has an id, allows sharing its link, and
        // the device is not a tablet; each bind replaces the click listener so it acts on the
        // current section and item.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getFlipboardManager().isNotTablet()) {
            overflowButton.setVisibility(VISIBLE);
            updateOverflowState(inverted);
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionActionDispatcher.dispatchSectionAction(new SectionNavigationArgs(ActionTracker.findActivity(v), section, "layout"), new ActionBarState.ItemActionBarState(item, v, true, true, true));
                }
            });
        } else {
            overflowButton.setVisibility(GONE);
        }

        Drawable qualityDrawable = null;
        // Only a content quality of exactly "high" gets the bolt icon; passing null otherwise
        // clears any icon left by an earlier bind.
        if ("high".equals(item.getContentQuality())) {
            qualityDrawable = AndroidUtils.getDrawableById(getContext(), R.drawable.ic_redbolt);
        }
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(qualityDrawable, null, null, null);

    }


    /**
     * Inverted gives white title text and a white press selector; otherwise the theme's secondary
     * text color and a grey selector. The flag is stored for bind to reuse.
     */
    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        this.topicTagView.setInverted(inverted);
        updateOverflowState(inverted);
        final Context context = getContext();
        if (inverted) {
            titleView.setTextColor(AndroidUtils.getColorById(context, R.color.white));
            if (!touchFeedbackDisabled) {
                setBackgroundResource(R.drawable.rich_item_white_selector);
            }
        } else {
            titleView.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.textSecondary));
            if (!touchFeedbackDisabled) {
                setBackgroundResource(R.drawable.rich_item_grey_selector);
            }
        }
    }

    /**
     * Must be set before setInverted to stop it replacing the background with a press selector; it
     * does not remove a selector already applied.
     */
    public void setTouchFeedbackDisabled(boolean disabled) {
        this.touchFeedbackDisabled = disabled;
    }

}
