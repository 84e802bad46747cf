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
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) this.commentView.getLayoutParams();
        if (drawable == null) {
            int i = this.iconlessMargin;
            marginLayoutParams2.leftMargin = i;
            marginLayoutParams.leftMargin = i;
            this.iconView.setVisibility(8);
        } else {
            int i2 = this.iconMargin;
            marginLayoutParams2.leftMargin = i2;
            marginLayoutParams.leftMargin = i2;
            this.iconView.setVisibility(0);
        }
        this.iconView.setImageDrawable(drawable);
    }

    /**
     * When shown, uses the default avatar if the image is missing or its URL is not valid, and
     * otherwise loads a circle-cropped image with the default as placeholder.
     */
    private void showAvatar(boolean z, Image image) {
        if (z) {
            if (image == null || !image.hasValidUrl()) {
                this.avatarView.setImageResource(R.drawable.avatar_default);
            } else {
                ImageLoader.newBuilder(getContext()).circleCrop().placeholder(R.drawable.avatar_default).loadImage(image).into(this.avatarView);
            }
            this.avatarView.setVisibility(0);
            return;
        }
        this.avatarView.setVisibility(8);
    }

    @Override
    public boolean setTopOffset(int i) {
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
    public void bind(Section section, Section section2, FeedItem feedItem) {
        boolean z;
        boolean z2;
        this.item = feedItem;
        String plainText = feedItem.getPlainText();
        if (TextUtils.isEmpty(plainText)) {
            if (feedItem.isLikeSubtype()) {
                showAvatar(false, (Image) null);
                setIcon(ResourcesCompat.getDrawable(FlipboardManager.getFlipboardManager().getResources2(), R.drawable.ic_blnc_heart_filled, null));
                this.titleView.setText(feedItem.getAuthorDisplayName());
            } else {
                showAvatar(false, (Image) null);
                setIcon((Drawable) null);
                this.titleView.setText(feedItem.getTitle());
            }
            this.commentView.setVisibility(8);
            z = false;
            z2 = false;
        } else {
            z = true;
            z2 = true;
            showAvatar(true, feedItem.getAuthorImage());
            setIcon((Drawable) null);
            this.titleView.setText(feedItem.getAuthorDisplayName());
            this.commentView.setText(plainText);
            this.commentView.setVisibility(0);
        }
        if (feedItem.getRefersTo() != null) {
            FeedItem refersTo = feedItem.getRefersTo();
            // In this code the comment is hidden only in the empty-text branch, where z is already
            // false; the check ties the caption flag to the comment's visibility.
            if (this.commentView.getVisibility() == 8) {
                z = false;
            }
            refersTo.setHideCaptionInAttribution(z);
            feedItem.getRefersTo().setHideAvatar(z2);
        }
        // Called even when getRefersTo() returns null, so the child's bind receives whatever the
        // item refers to.
        this.childView.bind(section, section2, feedItem.getRefersTo());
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
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int width = i3 - i;
        int paddingLeft = getPaddingLeft();
        int paddingRight = width - getPaddingRight();
        int paddingTop = getPaddingTop();
        // The avatar's vertical band runs from the top padding down by its own height with
        // margins.
        int avatarBottom = getHeightWithMargins(this.avatarView) + paddingTop;
        int iconLeft = paddingLeft + layoutLeft(this.avatarView, paddingLeft, paddingTop, avatarBottom, 16);
        int titleBottom = getHeightWithMargins(this.titleView) + paddingTop;
        // The icon's band covers the title and comment together, and the text starts to the right
        // of both avatar and icon.
        int textLeft = iconLeft + layoutLeft(this.iconView, iconLeft, paddingTop, titleBottom + getHeightWithMargins(this.commentView), 16);
        int commentTop = paddingTop + layoutTop(this.titleView, paddingTop, textLeft, paddingRight, 8388611);
        int dividerTop = Math.max(avatarBottom, commentTop + layoutTop(this.commentView, commentTop, textLeft, paddingRight, 8388611));
        int childTop = dividerTop + layoutTop(this.dividerView, dividerTop, paddingLeft, paddingRight, 8388611);
        // The child takes the full padded width, starting just below the divider.
        layoutTop(this.childView.getView(), childTop, paddingLeft, paddingRight, 1);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        measureView(this.avatarView, i, i2);
        int avatarWidth = getWidthWithMargins(this.avatarView);
        measureChildWithMargins(this.titleView, i, avatarWidth, i2, 0);
        measureChildWithMargins(this.commentView, i, avatarWidth, i2, 0);
        if (this.iconView.getVisibility() != 8) {
            // The icon is measured as a square whose side is the title height plus the comment
            // height. The text is then measured again with the icon's width as an extra inset.
            int makeMeasureSpec = MeasureSpec.makeMeasureSpec(this.titleView.getMeasuredHeight() + this.commentView.getMeasuredHeight(), 1073741824);
            this.iconView.measure(makeMeasureSpec, makeMeasureSpec);
            int textInset = avatarWidth + getWidthWithMargins(this.iconView);
            measureChildWithMargins(this.titleView, i, textInset, i2, 0);
            measureChildWithMargins(this.commentView, i, textInset, i2, 0);
        }
        measureView(this.dividerView, i, i2);
        // Own size is taken straight from both spec sizes, not from the content.
        int size = MeasureSpec.getSize(i2);
        setMeasuredDimension(MeasureSpec.getSize(i), size);
        // The child gets the header height as used space. For example, paddings of 8 each, avatar
        // 40, title 20 plus comment 30 (larger than the avatar), and a divider of 1 give 8+50+1+8
        // = 67.
        measureChildWithMargins(this.childView.getView(), i, 0, i2, getPaddingTop() + Math.max(getHeightWithMargins(this.avatarView), getHeightWithMargins(this.titleView) + getHeightWithMargins(this.commentView)) + getHeightWithMargins(this.dividerView) + getPaddingBottom());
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
