package flipboard.model;

import base.BaseModel;

/** A regional edition of the content guide. */
public class ConfigEdition extends BaseModel {
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;
}
