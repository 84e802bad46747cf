package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** Boards (topics) to offer: recommended for the user, and popular (editorial) ones. */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> recommendedResults;
    public List<TopicInfo> editorialResults;

    /** Whether the answer succeeded and carries boards worth keeping. */
    public boolean isValid() {
        return success && (recommendedResults != null || editorialResults != null);
    }
}
