package flipboard.model.flapresponse;

/** A shortened section link. */
public class ShortenSectionResponse extends ShortenURLResponse {
}
