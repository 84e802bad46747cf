package flipboard.model.flapresponse;

/** A shortened link: [result] is the short URL; [link] the permalink when the server gives one. */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
    public String link;

    public String getPermalink() {
        return link != null ? link : result;
    }
}
