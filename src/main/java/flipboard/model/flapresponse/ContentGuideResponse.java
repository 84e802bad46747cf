package flipboard.model.flapresponse;

import java.util.List;

/** The content-guide suggestions for a section. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<ContentGuideItem> items;
}
