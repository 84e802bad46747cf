package flipboard.model;

/**
 * A header row among search results in the content drawer: the "top results" header of a
 * service (shown with the service's icon) or the header of one result category.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {Top, Category}

    public final HeaderType type;
    /** The service whose results follow (for a Top header). */
    public String service;
    /** The category list the following results belong to; a Category header's title starts with it. */
    public String categoryList;

    public SearchResultHeader(HeaderType type, String title) {
        this.type = type;
        this.title = title;
    }

    @Override
    public int getItemType() {
        return 12;
    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
