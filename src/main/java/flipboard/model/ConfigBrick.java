package flipboard.model;

import base.BaseModel;

/** A tile (brick) image of the content guide that stands for a section. */
public class ConfigBrick extends BaseModel {
    public String imageURL;
    public String largeURL;
    public String mediumURL;
    public String smallURL;
    public int width;
    public int height;
    public int perRow;
    public ConfigSection section;
    public boolean showAddButton;
    public boolean showTitle = true;
    public boolean showAuthor;
    public boolean videoIcon;

    /** The best image URL of the brick. */
    public String getImageURL() {
        if (imageURL != null) return imageURL;
        if (largeURL != null) return largeURL;
        if (mediumURL != null) return mediumURL;
        return smallURL;
    }

    public boolean isDualBrick() {
        return false;
    }
}
