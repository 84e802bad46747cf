package flipboard.model.flapresponse;

/** The answer to an ad report: where the ad's data may be uploaded, and the report's id. */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;
    public String itemId;
}
