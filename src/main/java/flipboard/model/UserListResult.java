package flipboard.model;

import java.util.List;

import base.BaseModel;

/** A page of users (followers, friends to find) and the key of the next page. */
public class UserListResult extends BaseModel {
    public List<FeedSectionLink> items;
    public String pageKey;
}
