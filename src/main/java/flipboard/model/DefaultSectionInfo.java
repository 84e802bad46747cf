package flipboard.model;

import base.BaseModel;

/** One default section of the first-launch feed file (firstLaunchFeedDirect.json), which lists them per locale. */
public class DefaultSectionInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
}
