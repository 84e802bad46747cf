package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.SearchResultItem;

/** The results of a section search. */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public List<SearchResultItem> searchResultItems;
}
