package flipboard.model;

import java.util.List;

import base.BaseModel;

/** A page of the user's lists (sections) and the key of the next page. */
public class MyListResult extends BaseModel {
    public List<FeedSection> items;
    public String pageKey;
}
