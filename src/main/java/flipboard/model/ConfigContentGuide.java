package flipboard.model;

import java.util.List;

import base.BaseModel;

/** The content guide (explore): its groups of sections and the editions it comes in. */
public class ConfigContentGuide extends BaseModel {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
