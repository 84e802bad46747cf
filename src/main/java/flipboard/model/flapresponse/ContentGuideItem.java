/*
 * Holds one suggested section's identity and display data as the content guide sends it, with no
 * behaviour of its own.
 */
package flipboard.model.flapresponse;

import base.BaseModel;
import flipboard.model.Image;

/** A section the content guide suggests. */
public class ContentGuideItem extends BaseModel {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String service;
    public Image image;
}
