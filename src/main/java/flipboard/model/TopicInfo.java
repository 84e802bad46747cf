package flipboard.model;

import base.BaseModel;

/**
 * A topic or magazine the user can pick (topic picker, board creation, home carousel): its
 * section id and title, plus the display bits the pickers show (author, follower count, tile).
 */
public class TopicInfo extends BaseModel {
    public static final String FEED_TYPE_TOPIC = "topic";

    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String socialId;
    public String author;
    public String followersFormatted;
    public String customizationType;
    public Image tileImage;
    public boolean isQuasiTopic;
    /** Set while the user has this topic picked; not part of the server data. */
    public transient boolean isSelected;
    /** Set for a topic that came with a Branch link (first launch); not part of the server data. */
    public transient boolean isFromBranch;

    public TopicInfo() {
    }

    /** A topic a Branch link brought in ([isFromBranch]) or one made from its id and title alone. */
    public TopicInfo(String remoteid, String title, boolean isFromBranch) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = FEED_TYPE_TOPIC;
        this.isFromBranch = isFromBranch;
    }

    /** A recommendation received as a feed section (topic or magazine). */
    public TopicInfo(FeedSection section) {
        this.remoteid = section.remoteid;
        this.title = section.title;
        this.service = section.service;
        this.feedType = section.feedType;
        this.socialId = section.socialId;
        this.author = section.authorDisplayName;
        this.tileImage = section.tileImage != null ? section.tileImage : section.image;
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }
}
