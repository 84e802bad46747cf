/*
 * Magazine model that can come from the server, from a FeedSectionLink, or be a local placeholder
 * that uses a drawable resource.
 */
package flipboard.model;

import flipboard.service.MagazineVisibility;

import base.BaseModel;

public class Magazine extends BaseModel {

    // Maximum number of characters in a magazine title
    public static final int MAX_TITLE_CHARS = 140;

    public Author author;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public boolean exchange;
    public MagazineVisibility magazineVisibility;
    public Image image;
    public String magazineTarget;
    public String imageURL;
    public String feedType;
    public String magazineCategory;
    public String remoteid;
    public String service;
    public String title;
    public String description;
    public long magazineDateCreated;
    public int defaultMagazineDrawableId;
    public boolean isDummyMagazine;

    public Magazine() {
    }

    /**
     * Copies only title, description, remoteid and image; the link's imageURL and type fields are
     * not carried over.
     */
    public Magazine(FeedSectionLink topic) {
        title = topic.title;
        description = topic.description;
        remoteid = topic.remoteid;
        image = topic.image;
    }

    /**
     * Placeholder constructor: sets isDummyMagazine and a drawable resource id instead of image
     * data.
     */
    public Magazine(String title, MagazineVisibility visibility, int imageResource) {
        this.title = title;
        magazineVisibility = visibility;
        defaultMagazineDrawableId = imageResource;
        isDummyMagazine = true;
    }

    /**
     * True only for publicMagazine; any other visibility, including null, counts as not visible.
     */
    public boolean isMagazineVisible() {
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }
}
