package flipboard.model.flapresponse;

import java.util.List;

import base.BaseModel;

/** A group of topics a board can be customized with. */
public class TopicGroup extends BaseModel {
    public String title;
    public List<Topic> subsections;

    /** A topic of the group; [preselect] when it is in the board already. */
    public static class Topic extends flipboard.model.TopicInfo {
        public boolean preselect;
    }
}
