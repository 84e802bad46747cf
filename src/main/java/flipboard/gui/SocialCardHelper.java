/*
 * Builds the engagement line shown under a social card and picks service-specific wording for like
 * and share actions. Counts from an item and from each of its cross-posts are summed per label in
 * a map whose keys are "singular/plural" format pairs. getActivityCountsText then picks the
 * singular or plural half for each total and joins the results with a separator. The label helpers
 * switch on the service's likeActionType or shareActionType and fall back to generic like or share
 * strings.
 */
package flipboard.gui;

import android.content.Context;

import app.util.StringFormatter;
import flipboard.core.R;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SocialCardHelper {

    /**
     * Adds only positive counts, always in the order likes, comments, shares. The wording comes
     * from the config service returned by getConfigServiceOrDefault for the post's service name.
     */
    private static void addCounts(Context context, HashMap<String, Integer> activityCounts, String serviceName, CommentaryResult.Item commentary) {
        ConfigService service = FlipboardManager.getFlipboardManager() . getConfigServiceOrDefault(serviceName);
        if (commentary.likeCount() > 0) {
            putCount(activityCounts, getLikeText(context, service), commentary.likeCount());
        }
        if (commentary.commentCount() > 0) {
            putCount(activityCounts, getCommentText(context, service), commentary.commentCount());
        }
        if (commentary.shareCount() > 0) {
            putCount(activityCounts, getShareText(context, service), commentary.shareCount());
        }
    }

    /**
     * A null key drops the count, which is how hidden likes and services without share wording are
     * left out. An existing key adds to its total, so equal labels from several posts merge: 3
     * likes and 2 likes under the same key give 5.
     */
    private static void putCount(HashMap<String, Integer> activityCounts, String key, int count) {
        if (key != null && count > 0) {
            Integer currentCount = activityCounts.get(key);
            activityCounts.put(key, currentCount != null ? count + currentCount : count);
        }
    }

    public static String getActivityCountsText(Context context, FeedItem feedItem) {
        // LinkedHashMap keeps first-insertion order, so the text lists categories in the order
        // they first appear.
        HashMap<String, Integer> activityCounts = new LinkedHashMap<String, Integer>();
        addCounts(context, activityCounts, feedItem.getService(), feedItem.getCommentary());
        if (feedItem.getCrossPosts() != null) {
            for (FeedItem item : feedItem.getCrossPosts()) {
                addCounts(context, activityCounts, item.getService(), item.getCommentary());
            }
        }
        // When there are no positive counts at all, the result is an empty string.
        if (activityCounts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> check : activityCounts.entrySet()) {
            if (sb.length() > 0) {
                sb.append(context.getString(R.string.list_tags_separator));
            }
            String key = check.getKey();
            int count = check.getValue();
            // Keys hold "singular/plural" format pairs
            int slashPosition = key.indexOf('/');
            if (slashPosition >= 0) {
                sb.append(StringFormatter.format(count == 1 ? key.substring(0, slashPosition) : key.substring(slashPosition + 1), count));
            } else {
                // Keys without a slash are logged and contribute no text.
                FlipboardManager.getFlipboardManager().getLogger().warn("invalid activity counts key format: %s", key);
            }
        }
        return sb.toString();
    }

    /**
     * The service is not consulted, so comments from all posts share one key and always merge.
     */
    private static String getCommentText(Context context, ConfigService service) {
        return StringFormatter.format("%s/%s", context.getResources().getString(R.string.comment_single_inline_format), context.getResources().getString(R.string.comments_multiple_inline_format));
    }

    private static String getLikeText(Context context, ConfigService service) {
        String likeText = "%s/%s";

        // Hidden likes return null, so putCount ignores them. favorite and plusOne get their own
        // wording, and any other type, or no type, uses the generic liked formats.
        if (service.hideLikesInSocialCard) {
            return null;
        } else if (service.likeActionType != null) {
            if (service.likeActionType.equals("favorite")) {
                return StringFormatter.format(likeText, context.getResources().getString(R.string.favorited_this_inline_n_person_format), context.getResources().getString(R.string.favorited_this_inline_n_people_format));
            } else if (service.likeActionType.equals("plusOne")) {
                return StringFormatter.format(likeText, context.getResources().getString(R.string.plus_oned_this_inline_n_people_format), context.getResources().getString(R.string.plus_oned_this_inline_n_people_format));
            }
        }
        return StringFormatter.format(likeText, context.getResources().getString(R.string.liked_this_inline_n_person_format), context.getResources().getString(R.string.liked_this_inline_n_people_format));
    }

    private static String getShareText(Context context, ConfigService service) {
        String singularShareItem = service.singularShareItemString();
        String pluralShareItem = service.pluralShareItemString();
        // Unlike the other keys, this one is assembled directly, with %d placeholders placed
        // before the service's own share nouns. It is null when either noun is missing.
        return (singularShareItem == null || pluralShareItem == null) ? null : "%d " + singularShareItem + "/%d " + pluralShareItem;
    }

    public static String getSocialActionLabel(Context context, ConfigService service) {
        // The null check is needed because switching on a null String throws NullPointerException.
        // Unknown types fall through to the generic label.
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    return context.getString(R.string.social_action_favorite);
                case "plusOne":
                    return context.getString(R.string.social_action_plusone);
                case "star":
                    return context.getString(R.string.social_action_star);
            }
        }
        return context.getString(R.string.social_action_like);
    }

    public static String getActionErrorTitle(Context context, ConfigService service, boolean add) {
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    // A true add picks the error title for performing the action, and false picks
                    // the one for undoing it.
                    return context.getString(add ? R.string.favorite_error_title : R.string.unfavorite_error_title);
                case "plusOne":
                    return context.getString(add ? R.string.plusone_error_title : R.string.unplusone_error_title);
                case "star":
                    return context.getString(add ? R.string.star_error_title : R.string.unstar_error_title);
            }
        }
        return context.getString(add ? R.string.like_error_title : R.string.unlike_error_title);
    }

    public static String getLoginAlertMessage(Context context, ConfigService service) {
        String likeActionType = null;
        // The last case needs no break because it ends the switch. Any unmatched type leaves the
        // value null and takes the generic format below.
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "favorite":
                    likeActionType = context.getString(R.string.login_alert_favorite_item_msg_format);
                    break;
                case "plusOne":
                    likeActionType = context.getString(R.string.login_alert_plusone_item_msg_format);
                    break;
                case "star":
                    likeActionType = context.getString(R.string.login_alert_star_item_msg_format);
            }
        }

        if (likeActionType == null) {
            likeActionType = context.getString(R.string.login_alert_like_item_msg_format);
        }

        // The chosen format is filled with the service name.
        return StringFormatter.format(likeActionType, service.getName());
    }

    public static String getShareErrorTitle(Context context, ConfigService service) {
        // As with the like-action helpers, only reblog, repost and retweet have their own titles.
        if (service.shareActionType != null) {
            switch (service.shareActionType) {
                case "reblog":
                    return context.getString(R.string.reblog_error_title);
                case "repost":
                    return context.getString(R.string.repost_error_title);
                case "retweet":
                    return context.getString(R.string.retweet_error_title);
            }
        }
        return context.getString(R.string.share_error_title);
    }

    public static String getShareAlertMessage(Context context, ConfigService service) {
        // The message always uses one generic format, filled with the service name.
        return StringFormatter.format(context.getString(R.string.login_alert_share_item_msg_format), service.getName());
    }
}
