package flipboard.model;

import java.util.List;

import base.BaseModel;

/** The communities (group magazines) the user belongs to. */
public class CommunityListResult extends BaseModel {
    public boolean success;
    public List<Magazine> communities;
}
