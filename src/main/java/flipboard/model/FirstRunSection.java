/*
 * A section offered during first run, with its preselection flag, identifiers, title and image
 * names.
 */
package flipboard.model;

import base.BaseModel;

public class FirstRunSection extends BaseModel {
    public boolean preselected;
    public String remoteid;
    public String feedType;
    public String title;
    public String imageURL;
    public String selectedImageName;
    public String maskImageName;
}
