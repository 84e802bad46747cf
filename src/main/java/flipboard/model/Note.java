package flipboard.model;

import java.util.List;

import base.BaseModel;

/** A short text about an item or section (e.g. why it is shown), with the sections it mentions. */
public class Note extends BaseModel {
    public String text;
    public List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }
}
