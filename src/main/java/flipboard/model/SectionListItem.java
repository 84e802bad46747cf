package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import serialization.BinaryDecoder;

/**
 * An entry of a connected service's list page (FlapClient.fetchSectionList): a feed the user can
 * open (type "feed") or a folder (type "folder") holding more entries, or a further page (pageKey).
 */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    public String pageKey;
    public List<SectionListItem> items;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        if (children == null && items != null) {
            children = new ArrayList<ContentDrawerListItem>(items);
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }

    /** The JSON form, which the service list screen decodes again. */
    @Override
    public String toString() {
        return BinaryDecoder.toJson(this);
    }
}
