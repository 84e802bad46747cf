/*
 * One search result row, with a feedType string that decides which kind of result it is; it does
 * not extend BaseModel.
 */
package flipboard.model;

public class SearchResultItem {
    public static String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";
    public static String FEED_TYPE_LOADING = "loading";
    public static String FEED_TYPE_MAGAZINE = "magazine";
    public static String FEED_TYPE_PROFILE = "profile";
    public static String FEED_TYPE_STORY = "story";
    public static String FEED_TYPE_TOPIC = "topic";

    public String category;
    public String categoryList;
    public String categoryTitle;
    public String customizationType;
    public String description;
    public String imageURL;
    public Object remoteid;
    public String feedType;
    public String metricsDisplay;
    public String service;
    public String title;
    public String userid;
    public String verifiedType;
    public String magazineAuthor;
    public boolean verified;
    public boolean isFavicon;
    /**
     * Transient, so Java serialization skips it.
     */
    public transient String searchTerm;
    public float categoryListWeight;
    public float categoryWeight;

    /**
     * Calling equals on the constant makes these checks null-safe: a null feedType gives false.
     */
    public boolean isMagazine() {
        return FEED_TYPE_MAGAZINE.equals(feedType);
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }
}
