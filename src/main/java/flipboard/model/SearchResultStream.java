package flipboard.model;

import java.util.List;

import base.BaseModel;

/** A search answer: its categories. */
public class SearchResultStream extends BaseModel {
    public List<SearchResultCategory> stream;
}
