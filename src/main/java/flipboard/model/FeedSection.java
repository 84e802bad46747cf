/*
 * Plain data holder for a feed section: flags, author and image fields, subsection topics and
 * identifiers. Unlike most models here, it does not extend BaseModel.
 */
package flipboard.model;

import java.util.List;

import json.JsonName;

public class FeedSection {

    public boolean canAddToFlipboard;
    public boolean canShare;
    public boolean dynamicFeed;
    public boolean enumerated;
    public boolean isBlockingAuthor;
    public boolean isMember;
    public boolean videoIcon;
    public boolean magazineBellNotificationsEnabled;
    public boolean magazineContributorsCanInviteOthers;
    /**
     * Mapped to the JSON key private, a reserved word in Java.
     */
    @JsonName("private")
    public boolean _private;
    public Author author;
    public Author sponsoredAuthor;
    public AdHints adhints;
    public Image brick;
    public Image image;
    public Image authorImage;
    public Image tileImage;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
    public List<TopicInfo> subsections;
    public String authorDescription;
    public String authorDisplayName;
    public String authorUsername;
    public String boardId;
    public String campaignTarget;
    public String contentService;
    public Note reason;
    public Note reasonSimple;
    public String description;
    public String feedType;
    public String flipboard;
    public String inviteMessage;
    public String joinTarget;
    public String magazineFederatedName;
    public String magazineTarget;
    public String magazineVisibility;
    public String noContentDisplayStyle;
    public String partnerId;
    public String remoteid;
    public String service;
    public String socialId;
    public String sourceURL;
    public String title;
    public String todayFeed;
    public String type;
    public String userid;
    public String verifiedType;
    public int itemCount;
    public int followers;
    /**
     * Starts at -1 rather than the int default of 0.
     */
    public int proximityRank = -1;

    /**
     * canAddToFlipboard and canShare default to true; isMember is set to false explicitly, which
     * matches its default.
     */
    public FeedSection() {
        canAddToFlipboard = true;
        canShare = true;
        isMember = false;
    }

    /**
     * Returns null when no image object is present; otherwise it delegates to Image.getImage.
     */
    public String getImage() {
        return image != null ? image.getImage() : null;
    }
}
