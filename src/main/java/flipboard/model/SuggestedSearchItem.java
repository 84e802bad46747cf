package flipboard.model;

/** A row of the search suggestions: a trending or recent search, or the header of such a list. */
public class SuggestedSearchItem {
    public static final int TYPE_TRENDING = 0;
    public static final int TYPE_RECENT = 1;

    public final String itemText;
    public final boolean isHeader;
    public final int type;

    public SuggestedSearchItem(String itemText, boolean isHeader, int type) {
        this.itemText = itemText;
        this.isHeader = isHeader;
        this.type = type;
    }
}
