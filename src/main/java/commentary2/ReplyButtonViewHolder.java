/*
 * Drives the reply button row of a comment thread. The constructor loads the current user's avatar
 * once, and bind chooses the label, the click action and a service badge for each item. A click
 * records the item as the reply target on the shared CommentReplyState, then focuses that state's
 * comment input with the keyboard shown.
 */
package commentary2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.comments.CommentReplyState;
import app.util.StringFormatter;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionTextHelper;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

public class ReplyButtonViewHolder extends RecyclerView.ViewHolder {

    private FLTextView labelView;
    private AttributionBadgeView badgeView;

    public ReplyButtonViewHolder(Context context, View view) {
        super(view);
        FLMediaView avatarView = view.findViewById(R.id.global_commentary_reply_to_thread_button_avatar);
        badgeView = view.findViewById(R.id.global_commentary_reply_to_thread_button_badge);
        labelView = view.findViewById(R.id.global_commentary_reply_to_thread_button_label);

        // Size comes from a dimension resource in pixels, so the avatar scales with screen
        // density.
        int avatarSize = view.getResources().getDimensionPixelSize(R.dimen.content_drawer_notification_avatar);
        // Only the account registered under the "flipboard" service supplies the avatar; without
        // one, loadImage is given a null name and icon.
        Account flipboardAccount = FlipboardManager.getFlipboardManager().getCurrentUser().getAccountByService("flipboard");
        if (flipboardAccount != null) {
            SectionTextHelper.loadImage(context, flipboardAccount.getScreenname(), flipboardAccount.getIcon(), avatarView, avatarSize, 0);
        } else {
            SectionTextHelper.loadImage(context, null, null, avatarView, avatarSize, 0);
        }
    }

    public void bind(final FeedItem feedItem, final CommentReplyState state, int replyCount, boolean showAuthor) {
        // With no replies yet, only items whose social service is exactly "twitter" get the
        // service-specific title; every other item gets the caption placeholder.
        if (replyCount == 0) {
            String name = feedItem.socialServiceName();
            if (name != null && name.equals("twitter")) {
                // Capitalizes the service name for display, so "twitter" becomes "Twitter" before
                // it is placed into the format string.
                labelView.setText(StringFormatter.format(itemView.getContext().getString(R.string.reply_on_service_title), name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase()));
            } else {
                labelView.setText(R.string.write_a_caption_placeholder);
            }
        } else {
            // With replies present, the author's name is used only when the author is not already
            // shown and has a non-empty display name; otherwise the generic reply label is used.
            if (!showAuthor && feedItem != null && !TextUtils.isEmpty(feedItem.getAuthorDisplayName())) {
                String replyPrompt = itemView.getContext().getString(R.string.reply_to_user_button_title);
                labelView.setText(StringFormatter.format(replyPrompt, feedItem.getAuthorDisplayName()));
            } else {
                labelView.setText(R.string.reply_button);
            }
        }
        // The listener is replaced on every bind so a recycled holder acts on the item and state
        // it was last bound to.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startReplyToThread runs before the keyboard appears, so the state already points
                // at this item when typing starts.
                state.startReplyToThread(feedItem);
                AndroidUtils.focusAndShowKeyboard(state.getCommentInput());
            }
        });
        // A null icon URL hides the badge with GONE so it leaves no gap; any URL makes it visible
        // again, which a recycled holder needs.
        String badgeUrl = FlipboardManager.getFlipboardManager().getServiceIcon(feedItem.getService());
        if (badgeUrl != null) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeUrl(badgeUrl);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

}
