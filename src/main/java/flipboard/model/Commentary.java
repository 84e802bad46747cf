package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import base.BaseModel;

/**
 * One entry of an item's commentary as the server sends it: a comment, like, share (flip) or a
 * magazine contributor/owner, with its author. Replies sit in [referredByItems].
 */
public class Commentary extends BaseModel {
    public String id;
    public String type;
    public String service;
    public String text;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public String sourceURL;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    public long dateCreated;
    public boolean canDelete;
    public boolean hidden;
    public String parentCommentId;
    /** The user's vote on this comment: "UP", "DOWN" or none. */
    public String vote;

    /** A user's vote on a comment. */
    public enum CommentVote {
        UP, DOWN, NONE
    }

    public Commentary() {
    }

    /** A like or share by the user, added locally before the server reports it. */
    public static Commentary create(String type, String service, String userid, String authorUsername,
                                    String authorDisplayName, String authorImageUrl) {
        Commentary commentary = new Commentary();
        commentary.type = type;
        commentary.service = service;
        commentary.userid = userid;
        commentary.authorUsername = authorUsername;
        commentary.authorDisplayName = authorDisplayName;
        if (authorImageUrl != null) {
            commentary.authorImage = new Image(authorImageUrl, null, authorImageUrl, null, null, null,
                    0, 0, null, null, null, true);
        }
        commentary.dateCreated = System.currentTimeMillis() / 1000;
        commentary.referredByItems = new ArrayList<>();
        return commentary;
    }

    public String getUserId() {
        return userid;
    }

    public boolean isLike() {
        return "like".equals(type);
    }

    public boolean isShare() {
        return "share".equals(type);
    }

    /** The entry holding the avatars of the people who engaged with the item. */
    public boolean isFacepile() {
        return "facepile".equals(type);
    }

    public boolean isComment() {
        return "comment".equals(type);
    }

    /** A reply to another comment. */
    public boolean isResponse() {
        return parentCommentId != null;
    }

    public CommentVote getCommentVoteState() {
        if (vote != null) {
            try {
                return CommentVote.valueOf(vote.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // unknown vote: none
            }
        }
        return CommentVote.NONE;
    }

    /** The link to the author's profile among [sectionLinks], or null. */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link != null && FeedSectionLink.TYPE_AUTHOR.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }
}
