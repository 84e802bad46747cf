package flipboard.model;

import base.BaseModel;

/** The ad hints a section gives: which ad units serve it. */
public class AdHints extends BaseModel {
    public AdUnit gamAdUnit;

    public AdUnit getGamAdUnit() {
        return gamAdUnit;
    }
}
