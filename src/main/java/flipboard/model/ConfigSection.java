package flipboard.model;

/** A section listed in the content guide (explore), with its brick and author when it has them. */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    public String subhead;
    public Author author;
    public ConfigBrick brick;
    public boolean videoIcon;

    @Override
    public int getItemType() {
        return 4;
    }
}
