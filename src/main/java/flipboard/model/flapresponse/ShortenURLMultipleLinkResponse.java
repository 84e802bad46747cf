package flipboard.model.flapresponse;

/** An article shortened both ways: the direct link to the article and the link to its preview in the app. */
public class ShortenURLMultipleLinkResponse extends FlipboardBaseResponse {
    public final String result;
    private final String previewLink;

    public ShortenURLMultipleLinkResponse(String directLink, String previewLink) {
        this.result = directLink;
        this.previewLink = previewLink;
        this.success = directLink != null;
    }

    public String getArticleDirectLink() {
        return result;
    }

    public String getArticlePreviewLink() {
        return previewLink;
    }

    public String getPermalink() {
        return previewLink != null ? previewLink : result;
    }
}
