package flipboard.model;

import java.util.List;

import base.BaseModel;

/** One category of a search answer (topics, magazines, people ...) and its results. */
public class SearchResultCategory extends BaseModel {
    public String category;
    public String categoryTitle;
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
