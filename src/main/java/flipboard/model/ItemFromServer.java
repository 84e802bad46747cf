/*
 * Holds the raw fields of a feed item as the decoder writes them: every field is public, and apart
 * from the initializers below each one carries whatever was decoded into it. The getters return
 * their fields unchanged, with no fallback, copy or computation, and only six fields have setters.
 * Anything derived, including the abstract section links, original item and id string, comes from
 * a concrete subclass. Nested items, sections and links are whole model objects in their own
 * right, so one decoded item can hold a tree of them.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import base.BaseModel;
import json.JsonName;

/**
 * The fields of a feed item as the content server sends them (see [FeedItem], which adds the
 * app's derived state and logic). Public fields for Kotlin and the decoder, getters for Java.
 */
public abstract class ItemFromServer extends BaseModel {

    /**
     * The kind of the item; one of the six fields with a setter, though since every field is
     * public, code can also write it directly and bypass the setter.
     */
    public String type;
    public String id;
    public String title;
    public String text;
    public String description;
    public String service;
    public String serviceId;
    public String sourceURL;
    public String sourceDomain;
    public String sourceAMPURL;
    public String openURL;
    public String webUrl;
    public String feedType;
    public String remoteid;
    public String userid;
    public String uid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public String verifiedType;
    public String partnerID;
    public String language;
    public String sectionID;
    public String socialActivityId;
    public String flipboardSocialId;
    public String subtype;
    public String groupType;
    public String groupId;
    public String sidebarType;
    public String actionURL;
    public String caption;
    public String textNoCaption;
    /**
     * Decoded into an enum from the notification package rather than kept as a string.
     */
    public notification.NotificationType notificationType;
    public String contentQuality;
    public String contentTitle;
    public String h264URL;
    public String videoSiteURL;
    public String videoClipURL;
    public String videoService;
    public String audioURL;
    public String mimeType;
    public String artist;
    public String imageAttribution;
    public String callToActionText;
    /**
     * Kept apart from callToActionText: neither getter falls back to the other, so a caller that
     * wants either text must check both.
     */
    public String cta_text;
    public String adChoicesClickUrl;
    public String subtitle;
    public String hostDisplayName;
    public String itemPrice;
    public String itemTitle;
    public String excerptText;
    public String action;
    public String message;
    public String noItemsText;
    public String nextPageKey;
    public String script;
    public String backgroundColor;
    public String textColor;
    /**
     * Named like Object.hashCode() but it is a field, which Java keeps in a separate namespace
     * from methods; the androidx Nullable annotation lets Kotlin see it as String?, while the
     * unannotated fields here reach Kotlin as platform types.
     */
    public @androidx.annotation.Nullable String hashCode;
    public Vast VAST;
    public String clickValue;
    public String impressionValue;
    public String queryId;
    public String postedBy;
    public String magazineVisibility;
    public Image image;
    public Image inlineImage;
    public Image albumArtImage;
    public Image posterImage;
    public Image authorImage;
    public Image coverImage;
    public Image contentImage;
    public Image adChoicesImage;
    /**
     * A list kept apart from the single image field; nothing here merges the two.
     */
    public List<Image> images;
    /**
     * Child items held by this item; no initializer sets this or any other list field, so each
     * stays null until something writes it.
     */
    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> similarItems;
    public List<FeedItem> crossPosts;
    public List<SidebarGroup> groups;
    /** The user's data, on a userMetadata item. */
    public UserMetadata user;
    /** The item reached this magazine through a pipe (an automatic flip) rather than by hand. */
    public boolean piped;
    public List<FeedSectionLink> sectionLinks;
    public List<String> urls;
    public List<String> clickTrackingUrls;
    public List<String> impression_tracking_urls;
    public List<DfpAdSize> dfp_ad_sizes;
    /**
     * Each of these linked items is a full FeedItem object, not an id to look up.
     */
    public FeedItem refersTo;
    public FeedItem original;
    public FeedItem originalFlip;
    public FeedItem mainItem;
    public FeedSection section;
    public FeedSectionLink profileSectionLink;
    public FeedSectionLink sectionLink;
    public Note reason;
    public Note reasonSimple;
    public FeedItemRenderHints groupRenderHints;
    public FeedItemCustomizer customizer;
    public AdMetricValues metricValues;
    public Ad.VideoInfo videoInfo;
    /**
     * A single ad size, separate from the dfp_ad_sizes list; nothing here ties the two together.
     */
    public DfpAdSize size;
    public Invite invite;
    /**
     * Values are untyped Objects, so readers must check and cast each one themselves.
     */
    public Map<String,Object> additionalUsage;
    public Map<String,Object> kvs;
    /**
     * Starts at -1 instead of Java's default 0, so code can tell a width that was never written
     * from a real zero.
     */
    public int width = -1;
    /**
     * Same -1 starting value as width.
     */
    public int height = -1;
    public int nsfw;
    public int duration;
    public float prominence;
    public int followers;
    public int totalCount;
    public int unreadCount;
    /**
     * Primitive, so an unset value reads as 0; compare timestamp below, which is boxed and can be
     * null.
     */
    public long dateCreated;
    /**
     * Boxed Long: null when never set, and unboxing it, as in long t = getTimestamp(), then throws
     * NullPointerException.
     */
    public Long timestamp;
    /**
     * Starts true and stays true until something writes false, unlike canLike and the other
     * capability flags below, which start at false.
     */
    public boolean canShareLink = true;
    /** Whether the server lets the user save this item's image. */
    public boolean canSaveImage = true;
    public boolean canLike;
    public boolean canUnlike;
    public boolean canReply;
    public boolean canRead;
    /** The item the server wants opened right away when its feed is shown. */
    public boolean preselected;
    /** Whether a pre-roll video ad may play before this video. */
    public boolean adPreRollOk;
    public boolean canFetchCommentary;
    public boolean isRetweetText;
    public boolean hideTimelineDate;
    public boolean pinned;
    public boolean pinnedNotification;
    public boolean isRead;
    public boolean hideOnCover;
    public boolean hideSourceUrl;
    public boolean hideContributors;
    public boolean hideCaretIcon;
    public boolean isPhantomFollow;
    public boolean paywall;
    public boolean isFromSocialFollow;
    public boolean isFromSocialFollowLike;
    public boolean isFromSocialFollowFlip;
    public boolean wantsFullPage;
    public boolean neverLoadMore;
    /**
     * Starts at -1 rather than Java's default 0, like width and height.
     */
    public int noItemStatus = -1;
    public boolean eos;
    public boolean success;
    public boolean grouped;
    /**
     * The annotation names the field's key as private, a reserved word in Java, so the field
     * itself takes a leading underscore.
     */
    @JsonName("private")
    public boolean _private;
    public boolean brandSafetyAd;
    public String dfp_unit_id;
    public String vastCDNKey;

    /**
     * No-argument constructor for subclasses to chain to; the class is abstract, so it is never
     * built on its own.
     */
    public ItemFromServer() {
    }

    /**
     * Getters such as this one return the field itself, so a list or object they hand out is the
     * same instance the item holds, and changing it changes the item.
     */
    public String getType() {
        return type;
    }

    /**
     * Setters exist only for type, id, title, text, service and sourceURL; every other field is
     * written directly.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public String getOpenURL() {
        return openURL;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getUserid() {
        return userid;
    }

    public String getUid() {
        return uid;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDescription() {
        return authorDescription;
    }

    public String getVerifiedType() {
        return verifiedType;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public String getLanguage() {
        return language;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getSocialActivityId() {
        return socialActivityId;
    }

    public String getFlipboardSocialId() {
        return flipboardSocialId;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSidebarType() {
        return sidebarType;
    }

    public String getActionURL() {
        return actionURL;
    }

    public String getCaption() {
        return caption;
    }

    public String getTextNoCaption() {
        return textNoCaption;
    }

    public notification.NotificationType getNotificationType() {
        return notificationType;
    }

    public String getContentQuality() {
        return contentQuality;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getH264URL() {
        return h264URL;
    }

    public String getVideoSiteURL() {
        return videoSiteURL;
    }

    public String getVideoClipURL() {
        return videoClipURL;
    }

    public String getVideoService() {
        return videoService;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public String getCta_text() {
        return cta_text;
    }

    public String getAdChoicesClickUrl() {
        return adChoicesClickUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHostDisplayName() {
        return hostDisplayName;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getExcerptText() {
        return excerptText;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getNoItemsText() {
        return noItemsText;
    }

    public String getNextPageKey() {
        return nextPageKey;
    }

    public String getScript() {
        return script;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * Returns the string field above, not the result of Object.hashCode(), and it may be null.
     */
    public String getHashCode() {
        return hashCode;
    }

    public Vast getVAST() {
        return VAST;
    }

    public String getClickValue() {
        return clickValue;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public String getMagazineVisibility() {
        return magazineVisibility;
    }

    public Image getImage() {
        return image;
    }

    public Image getInlineImage() {
        return inlineImage;
    }

    public Image getAlbumArtImage() {
        return albumArtImage;
    }

    public Image getPosterImage() {
        return posterImage;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public Image getCoverImage() {
        return coverImage;
    }

    public Image getContentImage() {
        return contentImage;
    }

    public Image getAdChoicesImage() {
        return adChoicesImage;
    }

    /**
     * May be null; callers that iterate it must check first, as nothing here substitutes an empty
     * list.
     */
    public List<Image> getImages() {
        return images;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getInlineItems() {
        return inlineItems;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public List<FeedItem> getSimilarItems() {
        return similarItems;
    }

    public List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public List<SidebarGroup> getGroups() {
        return groups;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public List<String> getImpression_tracking_urls() {
        return impression_tracking_urls;
    }

    /**
     * The getter name copies the snake-case field name exactly, as getCta_text and
     * getImpression_tracking_urls do.
     */
    public List<DfpAdSize> getDfp_ad_sizes() {
        return dfp_ad_sizes;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public FeedItem getOriginal() {
        return original;
    }

    public FeedItem getOriginalFlip() {
        return originalFlip;
    }

    public FeedItem getMainItem() {
        return mainItem;
    }

    public FeedSection getSection() {
        return section;
    }

    public FeedSectionLink getProfileSectionLink() {
        return profileSectionLink;
    }

    public FeedSectionLink getSectionLink() {
        return sectionLink;
    }

    public Note getReason() {
        return reason;
    }

    public Note getReasonSimple() {
        return reasonSimple;
    }

    public FeedItemRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    public FeedItemCustomizer getCustomizer() {
        return customizer;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    public Ad.VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public DfpAdSize getSize() {
        return size;
    }

    public Invite getInvite() {
        return invite;
    }

    /**
     * Returns the same map instance the item holds, with untyped values.
     */
    public Map<String,Object> getAdditionalUsage() {
        return additionalUsage;
    }

    public Map<String,Object> getKvs() {
        return kvs;
    }

    /**
     * Returns -1 when the width was never written; a caller computing an aspect ratio must rule
     * that out first, since in int math -1 / -1 gives 1, which looks like a real square.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNsfw() {
        return nsfw;
    }

    public int getDuration() {
        return duration;
    }

    public float getProminence() {
        return prominence;
    }

    public int getFollowers() {
        return followers;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * Returns the boxed value, which may be null; see the field.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * True unless something has written false, because of the field initializer.
     */
    public boolean getCanShareLink() {
        return canShareLink;
    }

    public boolean getCanLike() {
        return canLike;
    }

    public boolean getCanUnlike() {
        return canUnlike;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean getCanRead() {
        return canRead;
    }

    public boolean getCanFetchCommentary() {
        return canFetchCommentary;
    }

    /**
     * Boolean fields already named isX keep that name for their getter, so isRetweetText() returns
     * the field isRetweetText; Java allows a field and a method to share a name.
     */
    public boolean isRetweetText() {
        return isRetweetText;
    }

    public boolean getHideTimelineDate() {
        return hideTimelineDate;
    }

    public boolean getPinned() {
        return pinned;
    }

    public boolean getPinnedNotification() {
        return pinnedNotification;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean getHideOnCover() {
        return hideOnCover;
    }

    public boolean getHideSourceUrl() {
        return hideSourceUrl;
    }

    public boolean getHideContributors() {
        return hideContributors;
    }

    public boolean getHideCaretIcon() {
        return hideCaretIcon;
    }

    public boolean isPhantomFollow() {
        return isPhantomFollow;
    }

    public boolean getPaywall() {
        return paywall;
    }

    public boolean isFromSocialFollow() {
        return isFromSocialFollow;
    }

    public boolean isFromSocialFollowLike() {
        return isFromSocialFollowLike;
    }

    public boolean isFromSocialFollowFlip() {
        return isFromSocialFollowFlip;
    }

    public boolean getWantsFullPage() {
        return wantsFullPage;
    }

    public boolean getNeverLoadMore() {
        return neverLoadMore;
    }

    /**
     * Returns -1 when never written, from the initializer.
     */
    public int getNoItemStatus() {
        return noItemStatus;
    }

    public boolean getEos() {
        return eos;
    }

    public boolean getSuccess() {
        return success;
    }

    public boolean getGrouped() {
        return grouped;
    }

    /**
     * Reads the field behind the key named private in the annotation above.
     */
    public boolean get_private() {
        return _private;
    }

    public boolean getBrandSafetyAd() {
        return brandSafetyAd;
    }

    public String getDfp_unit_id() {
        return dfp_unit_id;
    }

    public String getVastCDNKey() {
        return vastCDNKey;
    }

    /**
     * A concrete subclass supplies these section links; nothing here derives them from
     * sectionLinks, sectionLink or profileSectionLink.
     */
    public abstract FeedSectionLink getAuthorSectionLink();

    public abstract FeedSectionLink getMagazineSectionLink();

    public abstract FeedSectionLink getTopicSectionLink();

    public abstract FeedSectionLink getDetailSectionLink();

    public abstract FeedSectionLink getCommunitySectionLink();

    public abstract FeedSectionLink getMoreStoriesSectionLink();

    public abstract FeedSectionLink getMoreStoriesUserSectionLink();

    public abstract FeedSectionLink getOptOutSectionLink();

    /**
     * Left to the subclass; nothing here ties it to the original or originalFlip fields.
     */
    public abstract FeedItem getOriginalItem();

    /**
     * Left to the subclass; nothing here ties it to the id field.
     */
    public abstract String getIdString();

}
