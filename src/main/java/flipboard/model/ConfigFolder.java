/*
 * Represents a content guide group picked out by groupid, whose getChildren exposes its sections
 * as the inherited children list.
 */
package flipboard.model;

import java.util.List;

/** A group of the content guide (spotlight, new, premium ...) and its sections. */
public class ConfigFolder extends ContentDrawerListItemSection {
    public String groupid;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupId) {
        return groupId != null && groupId.equals(groupid);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Built once from sections, then cached; while sections is null, the inherited children
        // value comes back unchanged.
        if (children == null && sections != null) {
            children = new java.util.ArrayList<ContentDrawerListItem>(sections);
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
