/*
 * Push notification payload with display helpers that build text from string resources through a
 * Context. The title falls back to the app name. The body text is composed from the group's type,
 * actor and magazine only for three known group types; otherwise the alert string is shown. The
 * constructor sets alert to a fallback.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import base.BaseModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class NotificationMessage extends BaseModel {
    public String alert;
    public long expireAt;
    public String serviceMsgId;
    public String title;
    public String uid;
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public String ignoreUid;
    public long dateSent;
    public String flab_cell_id;
    public String flab_experiment_id;
    public String usage_event_type;

    /**
     * Initialised non-null so getContentText and isOfKnownType can read group.type without first
     * checking group, as long as the field is not later set to null.
     */
    public Group group = new Group();

    public static final String FALLBACK_ALERT_STRING = "App Notification";

    public NotificationMessage () {
        alert = FALLBACK_ALERT_STRING;
    }

    /**
     * Classifies a notification by type, with the acting user and an optional magazine.
     */
    public static class Group extends BaseModel {
        public String type;
        public Actor actor;
        public Magazine magazine;

        /**
         * A source-only annotation listing the group types. Only the followed, shared and
         * added-post types get composed text; the rest fall back to alert.
         */
        @StringDef({
                GROUP_TYPE_FOLLOWED,
                GROUP_TYPE_SHARED,
                GROUP_TYPE_ADDED_POST,
                GROUP_TYPE_COMMENTED_POST_YOU_COMMENTED,
                GROUP_TYPE_COMMENTED_YOUR_POST,
                GROUP_TYPE_ACTIVITY_PUB_MENTION,
                GROUP_TYPE_ACTIVITY_PUB_REPLY_DIRECT,
                GROUP_TYPE_ACTIVITY_PUB_REPLY_THREAD,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {}

        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";
        public static final String GROUP_TYPE_ADDED_POST = "addedPost";
        public static final String GROUP_TYPE_COMMENTED_POST_YOU_COMMENTED = "commentedPostYouCommented";
        public static final String GROUP_TYPE_COMMENTED_YOUR_POST = "commentedYourPost";
        public static final String GROUP_TYPE_ACTIVITY_PUB_MENTION = "meldetorMention";
        public static final String GROUP_TYPE_ACTIVITY_PUB_REPLY_DIRECT = "meldetorDirectReply";
        public static final String GROUP_TYPE_ACTIVITY_PUB_REPLY_THREAD = "meldetorThreadReply";

        public static class Actor extends BaseModel {
            public String image;
            public String name;
            public long uid;

            /**
             * Converts the numeric uid to a string and asks the current user session whether that
             * author is muted.
             */
            public boolean isMuted() {
                UserSession userSession = FlipboardManager.getFlipboardManager().getCurrentUser();
                return userSession.isAuthorMuted(String.valueOf(uid));
            }
        }

        public static class Magazine extends BaseModel {
            public String magazineText;
            public String magazineId;
        }
    }

    /**
     * Uses the app title resource when title is null or empty.
     */
    public String getContentTitle(Context context) {
        return TextUtils.isEmpty(title) ? context.getString(R.string.flipboard_app_title) : title;
    }

    public String getContentText(Context context) {
        // Unknown types, including a null type, return alert. This check also keeps a null type
        // out of the string switch, which would throw NullPointerException.
        if (!isOfKnownType()) {
            return this.alert;
        }

        @Nullable String notificationText = null;
        @Group.GroupType String type = group.type;
        // These branches read group.actor.name, so an actor is expected for these types. For
        // example, a followedYou group whose actor name is set yields the followed resource string
        // formatted with that name.
        switch (type) {
            case Group.GROUP_TYPE_FOLLOWED:
                notificationText = context.getString(R.string.notification_title_followed, group.actor.name);
                break;
            case Group.GROUP_TYPE_SHARED:
                notificationText = context.getString(R.string.notification_title_shared, group.actor.name);
                break;
            case Group.GROUP_TYPE_ADDED_POST:
                if (group.magazine != null) {
                    notificationText = context.getString(R.string.notification_title_added_post,
                            group.actor.name, group.magazine.magazineText);
                } else {
                    // Without a magazine, the alert text is used instead of the added-post string.
                    notificationText = alert;
                }
                break;
            // Not reached after the isOfKnownType check; it would leave the result null.
            default:
                break;
        }
        return notificationText;
    }

    /**
     * Builds the list of the three composable types on each call and checks group.type against it.
     * A meldetorMention group, for example, is listed in GroupType but not here, so it counts as
     * unknown.
     */
    public boolean isOfKnownType() {
        List<String> knownNotificationTypes = Arrays.asList(
                Group.GROUP_TYPE_FOLLOWED,
                Group.GROUP_TYPE_SHARED,
                Group.GROUP_TYPE_ADDED_POST
        );
        return knownNotificationTypes.contains(group.type);
    }
}
