package flipboard.model;

/** A section listed in the content guide (explore), with its brick and author when it has them. */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    public String subhead;
    public Author author;
    public ConfigBrick brick;
    public boolean videoIcon;

    /** Whether this section is listed under the group [groupSubhead]; no subhead counts as "". */
    public boolean isInSubheadGroup(String groupSubhead) {
        String own = subhead == null ? "" : subhead;
        return own.equals(groupSubhead);
    }

    @Override
    public int getItemType() {
        return 4;
    }
}
