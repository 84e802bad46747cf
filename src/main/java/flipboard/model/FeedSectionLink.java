/*
 * Models a link to a feed section, with a type string that decides whether it points at a
 * magazine, author, profile, topic or another target. Type checks go through isType, and image
 * lookup prefers a direct URL over an Image object. Equality and hashing use only type and
 * remoteid, compared without regard to case, so links to the same target match in sets and maps.
 */
package flipboard.model;

import androidx.annotation.StringDef;

import base.BaseModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import json.JsonName;

public class FeedSectionLink extends BaseModel {
    public boolean canAddToFlipboard;
    @JsonName("private")
    public boolean _private;
    public boolean apEnabled;
    public boolean inReplyToAuthor;
    public boolean isFollowingAuthor;
    /**
     * canAddToFlipboard defaults to true; the other flags keep the false default.
     */
    public FeedSectionLink() {
        canAddToFlipboard = true;
    }

    public String description;
    public Image image;
    public String imageURL;
    public String authorDisplayName;
    public Image authorImage;
    public String authorUsername;
    public String username;
    public String userID;
    public String feedType;
    public String remoteid;
    public String referringText;
    public String service;
    public String sourceURL;
    public String subhead;
    public String shortSummary;
    public String title;
    public String topicTag;
    public String type;
    public String verifiedType;
    public String linkType;
    public int[] referringTextLoc;

    public static final String TYPE_LINK = "link";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_BOARD = "board";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    public static final String TYPE_SUBSECTION = "subsection";
    /**
     * A value for linkType rather than type, so it is not part of the Type set below.
     */
    public static final String LINK_TYPE_FEATURE = "feature";

    /**
     * A source-only annotation that limits String parameters to the listed TYPE_ constants for
     * lint checks; nothing of it remains at run time.
     */
    @StringDef({
            TYPE_LINK,
            TYPE_MAGAZINE,
            TYPE_AUTHOR,
            TYPE_BOARD,
            TYPE_COMMUNITY,
            TYPE_MORE_STORIES,
            TYPE_PROFILE,
            TYPE_TOPIC,
            TYPE_TEXT_LINK,
            TYPE_MORE_STORIES_USER,
            TYPE_SUBSECTION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Null-safe: a null type field never matches, even when the argument is also null.
     */
    public boolean isType(String type) {
        return this.type != null && this.type.equals(type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    /**
     * Returns imageURL if set, otherwise the Image's value, otherwise null.
     */
    public String getImage() {
        if (this.imageURL != null) {
            return this.imageURL;
        }
        if (this.image != null) {
            return image.getImage();
        }
        return null;
    }

    /**
     * Equal when type and remoteid both match ignoring case; if either is null on this object the
     * result is false, unless o is this same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedSectionLink)) {
            return false;
        }

        FeedSectionLink other = (FeedSectionLink) o;

        return type != null && remoteid != null && type.equalsIgnoreCase(other.type) && remoteid.equalsIgnoreCase(other.remoteid);
    }

    /**
     * Uses the case-folding hash below so that links which are equal under equals share a hash;
     * for example, type Magazine and type magazine hash alike.
     */
    @Override
    public int hashCode() {
        return 31 * caseInsensitiveHash(type) + caseInsensitiveHash(remoteid);
    }

    /**
     * A 31-based string hash over each character folded to upper case and then lower case,
     * matching how equalsIgnoreCase compares characters. For example, A gives 97 and ab gives
     * 31*97+98 = 3105. Null hashes to 0.
     */
    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
}
