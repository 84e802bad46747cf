package flipboard.model.flapresponse;

import java.util.List;

/** The topic groups offered to customize a board. */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TopicGroup> groups;
}
