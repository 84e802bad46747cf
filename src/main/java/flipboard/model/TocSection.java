/*
 * Describes one table-of-contents section as plain public fields, filled from JSON or through the
 * constructors and setters, and carried as the sections of the user state.
 */
package flipboard.model;

import base.BaseModel;

import java.util.ArrayList;
import java.util.List;
import json.JsonName;

/**
 * The stored descriptor of a section in the user's table of contents (kept as JSON in the
 * sections table): which feed it is and how it is shown.
 */
public class TocSection extends BaseModel {
    /**
     * The id of the section's feed, which the one- and two-argument constructors set alone or
     * together with feedType.
     */
    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String sectionTitle;
    public String description;
    public String imageUrl;
    public Image image;
    public String userid;
    public String boardId;
    public String prominenceOverrideType;
    /**
     * A TocSection of its own, so a section can point to the descriptor of its root topic.
     */
    public TocSection rootTopic;
    /** A board's topics and its magazines. */
    public List<TopicInfo> subsections = new ArrayList<>();
    /**
     * Both lists start empty rather than null for a section built in code.
     */
    public List<TopicInfo> magazines = new ArrayList<>();
    public int version;
    /**
     * private is a Java keyword, so the field is named _private and JsonName maps it to the JSON
     * key private.
     */
    @JsonName("private")
    public boolean _private;
    public boolean isBlockingAuthor;
    public boolean isFollowingAuthor;
    public boolean isTodayFeed;
    public String fromUserId;
    public boolean fromInvite;

    /**
     * Leaves every field at its default, to be filled field by field.
     */
    public TocSection() {
    }

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public TocSection(String remoteid, String feedType) {
        this.remoteid = remoteid;
        this.feedType = feedType;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getUserid() {
        return userid;
    }

    public String getProminenceOverrideType() {
        return prominenceOverrideType;
    }

    public void setProminenceOverrideType(String prominenceOverrideType) {
        this.prominenceOverrideType = prominenceOverrideType;
    }

    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.isFollowingAuthor = followingAuthor;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setFromInvite(boolean fromInvite) {
        this.fromInvite = fromInvite;
    }
}
