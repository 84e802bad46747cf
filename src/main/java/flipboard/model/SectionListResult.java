package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import base.BaseModel;

/** One page of a connected service's list (FlapClient.fetchSectionList); pageKey asks for the next. */
public class SectionListResult extends BaseModel {
    public String pageKey;
    public List<SectionListItem> items;

    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new ArrayList<ContentDrawerListItem>(items);
    }
}
