package flipboard.model;

import java.util.List;

import base.BaseModel;

/** The first-launch configuration (asset firstLaunchSections.json): the sections offered and added by default. */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
