package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import base.BaseModel;

/** The content-guide suggestions for a section. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<ContentGuideItem> items;
    public List<Group> groups = new ArrayList<>();

    /** A titled group of suggested sections. */
    public static class Group extends BaseModel {
        public String title;
        public List<ContentGuideItem> sections = new ArrayList<>();
    }
}
