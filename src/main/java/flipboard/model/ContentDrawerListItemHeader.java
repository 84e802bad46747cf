package flipboard.model;

/** A header row of the content drawer: a title and the category it heads (may be null). */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
