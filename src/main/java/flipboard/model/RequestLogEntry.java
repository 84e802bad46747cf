/*
 * Record of one network request with its timing, sizes and status, plus static checks that
 * classify a URL as an API request or an ad API request.
 */
package flipboard.model;

import flipboard.service.FlintOverrides;

import base.BaseModel;

import java.util.Map;

public class RequestLogEntry extends BaseModel {
    public boolean finished;
    public long postBodySizeBytes;
    public long responseSizeBytes;
    public long startTimeUTC;
    public long timeTakenMillis;
    public Map<String, Object> response;
    public String flJobId;
    public String httpMethod;
    public String url;
    public int statusCode;

    /**
     * Resets every field to its default so the entry can be reused for another request.
     */
    public void clear() {
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    /**
     * An ad request must pass the API check and also contain either the default or the current
     * base URL from FlintOverrides. The API check runs first, so a null url returns false before
     * contains is called.
     */
    public static boolean isAdApiRequest(String url) {
        String defaultBaseUrl = FlintOverrides.getDefaultBaseUrl();
        String currentBaseUrl = FlintOverrides.getBaseUrl();

        return isFlipboardApiRequest(url) &&
                (url.contains(defaultBaseUrl) || url.contains(currentBaseUrl));
    }

    /**
     * True for URLs on the API domain, except the CDN, issue and bug-report hosts and the static
     * path listed here; null gives false.
     */
    public static boolean isFlipboardApiRequest(String url) {
        return url != null && url.contains("news.example") && !url.contains("cdn.news.example") &&
                !url.contains("issues.news.example") && !url.contains("https://bugbot.news.example") &&
                !url.contains("news.example/v1/static");
    }
}
