package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;

/** The user's home-carousel favorites, the sections opted out of it, and the list's version. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public OptOut optOut;
    public int version;

    /** The sections the user opted out of the carousel. */
    public static class OptOut {
        public List<FeedSection> feedSections;
    }
}
