/*
 * Feed row that wraps another FeedItemView (childView) to show an activity entry, such as a
 * comment or a like, above the item it refers to. bind picks one of three header styles from the
 * item's plain text and like subtype. It then tells the referred item whether to hide its caption
 * and avatar, and binds the child to it. onMeasure and onLayout stack the avatar, icon, title and
 * comment, then the divider, with the child below. setChildView must run before bind, measuring,
 * layout or setOnClickListener, because all of them use childView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

public class ActivityItemView extends MarginLayout implements FeedItemView {
    private FeedItemView childView;
    private ImageView avatarView;
    private FLTextView commentView;
    private View dividerView;
    private FeedItem item;
    /**
     * Left margin for the title and comment when there is no icon; iconMargin below is used when
     * an icon is shown. setIcon switches between the two.
     */
    private int iconlessMargin;
    private int iconMargin;
    private ImageView iconView;
    private FLTextView titleView;

    public ActivityItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Gives the title and comment the same left margin and hides the icon view when drawable is
     * null, so the text moves left into the icon's space.
     */
    private void setIcon(Drawable drawable) {
        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
        ViewGroup.MarginLayoutParams commentLayoutParams = (ViewGroup.MarginLayoutParams) this.commentView.getLayoutParams();
        if (drawable == null) {
            int margin = this.iconlessMargin;
            commentLayoutParams.leftMargin = margin;
            titleLayoutParams.leftMargin = margin;
            this.iconView.setVisibility(View.GONE);
        } else {
            int margin = this.iconMargin;
            commentLayoutParams.leftMargin = margin;
            titleLayoutParams.leftMargin = margin;
            this.iconView.setVisibility(View.VISIBLE);
        }
        this.iconView.setImageDrawable(drawable);
    }

    /**
     * When shown, uses the default avatar if the image is missing or its URL is not valid, and
     * otherwise loads a circle-cropped image with the default as placeholder.
     */
    private void showAvatar(boolean show, Image image) {
        if (show) {
            if (image == null || !image.hasValidUrl()) {
                this.avatarView.setImageResource(R.drawable.avatar_default);
            } else {
                ImageLoader.newBuilder(getContext()).circleCrop().placeholder(R.drawable.avatar_default).loadImage(image).into(this.avatarView);
            }
            this.avatarView.setVisibility(View.VISIBLE);
            return;
        }
        this.avatarView.setVisibility(View.GONE);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Three cases. Empty text with the like subtype shows a heart icon and the author name. Empty
     * text otherwise shows the item title with no icon. Non-empty text shows the avatar, the
     * author name and the text as a comment. Only the comment case sets both flags to true.
     */
    @Override
    public void bind(Section section, Section sourceSection, FeedItem feedItem) {
        boolean hideCaption;
        boolean hideAvatar;
        this.item = feedItem;
        String plainText = feedItem.getPlainText();
        if (TextUtils.isEmpty(plainText)) {
            if (feedItem.isLikeSubtype()) {
                showAvatar(false, null);
                setIcon(ResourcesCompat.getDrawable(FlipboardManager.getFlipboardManager().getResources(), R.drawable.ic_blnc_heart_filled, null));
                this.titleView.setText(feedItem.getAuthorDisplayName());
            } else {
                showAvatar(false, null);
                setIcon(null);
                this.titleView.setText(feedItem.getTitle());
            }
            this.commentView.setVisibility(View.GONE);
            hideCaption = false;
            hideAvatar = false;
        } else {
            hideCaption = true;
            hideAvatar = true;
            showAvatar(true, feedItem.getAuthorImage());
            setIcon(null);
            this.titleView.setText(feedItem.getAuthorDisplayName());
            this.commentView.setText(plainText);
            this.commentView.setVisibility(View.VISIBLE);
        }
        if (feedItem.getRefersTo() != null) {
            FeedItem refersTo = feedItem.getRefersTo();
            // In this code the comment is hidden only in the empty-text branch, where hideCaption is
            // already false; the check ties the caption flag to the comment's visibility.
            if (this.commentView.getVisibility() == View.GONE) {
                hideCaption = false;
            }
            refersTo.setHideCaptionInAttribution(hideCaption);
            feedItem.getRefersTo().setHideAvatar(hideAvatar);
        }
        // Called even when getRefersTo() returns null, so the child's bind receives whatever the
        // item refers to.
        this.childView.bind(section, sourceSection, feedItem.getRefersTo());
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.avatarView = (ImageView) findViewById(R.id.activity_item_avatar);
        this.iconView = (ImageView) findViewById(R.id.activity_item_icon);
        this.titleView = (FLTextView) findViewById(R.id.activity_item_title);
        this.commentView = (FLTextView) findViewById(R.id.activity_item_comment);
        this.dividerView = findViewById(R.id.activity_item_divider_bottom);
        this.iconlessMargin = getResources().getDimensionPixelSize(R.dimen.item_space);
        this.iconMargin = getResources().getDimensionPixelSize(R.dimen.item_space_small);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int paddingLeft = getPaddingLeft();
        int paddingRight = width - getPaddingRight();
        int paddingTop = getPaddingTop();
        // The avatar's vertical band runs from the top padding down by its own height with
        // margins.
        int avatarBottom = getHeightWithMargins(this.avatarView) + paddingTop;
        int iconLeft = paddingLeft + layoutLeft(this.avatarView, paddingLeft, paddingTop, avatarBottom, Gravity.CENTER_VERTICAL);
        int titleBottom = getHeightWithMargins(this.titleView) + paddingTop;
        // The icon's band covers the title and comment together, and the text starts to the right
        // of both avatar and icon.
        int textLeft = iconLeft + layoutLeft(this.iconView, iconLeft, paddingTop, titleBottom + getHeightWithMargins(this.commentView), Gravity.CENTER_VERTICAL);
        int commentTop = paddingTop + layoutTop(this.titleView, paddingTop, textLeft, paddingRight, Gravity.START);
        int dividerTop = Math.max(avatarBottom, commentTop + layoutTop(this.commentView, commentTop, textLeft, paddingRight, Gravity.START));
        int childTop = dividerTop + layoutTop(this.dividerView, dividerTop, paddingLeft, paddingRight, Gravity.START);
        // The child takes the full padded width, starting just below the divider.
        layoutTop(this.childView.getView(), childTop, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureView(this.avatarView, widthMeasureSpec, heightMeasureSpec);
        int avatarWidth = getWidthWithMargins(this.avatarView);
        measureChildWithMargins(this.titleView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        measureChildWithMargins(this.commentView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        if (this.iconView.getVisibility() != View.GONE) {
            // The icon is measured as a square whose side is the title height plus the comment
            // height. The text is then measured again with the icon's width as an extra inset.
            int iconSizeSpec = MeasureSpec.makeMeasureSpec(this.titleView.getMeasuredHeight() + this.commentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            this.iconView.measure(iconSizeSpec, iconSizeSpec);
            int textInset = avatarWidth + getWidthWithMargins(this.iconView);
            measureChildWithMargins(this.titleView, widthMeasureSpec, textInset, heightMeasureSpec, 0);
            measureChildWithMargins(this.commentView, widthMeasureSpec, textInset, heightMeasureSpec, 0);
        }
        measureView(this.dividerView, widthMeasureSpec, heightMeasureSpec);
        // Own size is taken straight from both spec sizes, not from the content.
        int size = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), size);
        // The child gets the header height as used space. For example, paddings of 8 each, avatar
        // 40, title 20 plus comment 30 (larger than the avatar), and a divider of 1 give 8+50+1+8
        // = 67.
        measureChildWithMargins(this.childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, getPaddingTop() + Math.max(getHeightWithMargins(this.avatarView), getHeightWithMargins(this.titleView) + getHeightWithMargins(this.commentView)) + getHeightWithMargins(this.dividerView) + getPaddingBottom());
    }

    public void setChildView(FeedItemView feedItemView) {
        this.childView = feedItemView;
        addView(feedItemView.getView());
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        this.childView.getView().setOnClickListener(onClickListener);
    }
}
