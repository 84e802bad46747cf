package flipboard.model.flapresponse;

/** The answer to adding carousel favorites; on failure the current favorites and whether the limit was reached. */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public boolean maxReached;
    public FavoritesResponse favorites;
}
