package flipboard.model;

import base.BaseModel;

/** The author of a section or magazine as the content guide and magazine info give it. */
public class Author extends BaseModel {
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
}
