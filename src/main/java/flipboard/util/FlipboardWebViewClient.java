/*
 * Web view client that routes link taps, answers some requests from local caches, and times page
 * loads for one feed item. shouldOverrideUrlLoading tries, in order, file URLs, non-web schemes,
 * flipboard: and mailto: links, in-app URL handling, video links and an external-app intent. It
 * returns false only when the web view should load the link itself. shouldInterceptRequest serves
 * image-loader or response-cache bytes when offline or when configuration allows, and bumps
 * FeedItemValidator's counters. Timing starts when a page other than the item's own fully
 * finishes, ends at the next full finish, and is shifted by pause/resume. The listener receives
 * the results.
 */
package flipboard.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads2.CrashlyticsLogger;
import app.ads2.VideoIntentFactory;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.service.ConfigHolder;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import serialization.BinaryDecoder;

import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import net.ParsedUrl;

/**
 * This web view client provides a few features:
 * <ul>
 *  <li>handling flipboard: specific URLs, e.g., opening a section or flipping a post
 *  <li>handling YouTube and Vimeo video links
 * </ul>
 */
public class FlipboardWebViewClient extends WebViewClient {
    /**
     * Implementers can listen to events related to the page load.
     */
    public interface PageListener {
        /**
         * This method is called when the page reports itself as loaded.
         * @param duration the time it took to load, in ms
         */
        public void onPageTimeRecorded(long duration);
        /**
         * This method is called when a page other than the item's own URL has finished loading.
         */
        public void onPageResumed();

        public void onSlowPageLoad(boolean isLoading);

        /**
         * Called from onPageStarted. hovering is true when the web view's original URL matches one
         * of the item's open, source or AMP URLs, or when either of them is null.
         */
        public void onPageStart(String url, boolean hovering);
    }

    public static final FlipLog log = FlipLog.getLog("FLWebViewClient");
    protected Context context;
    private String pageName;
    private final FeedItem item;
    /**
     * -1 means no timing is in progress. The value is set when an external page finishes loading
     * and cleared once a fully loaded page is recorded.
     */
    private long pageStartTime = -1;
    /**
     * Sum of every recorded load duration since construction, in milliseconds.
     */
    private long totalLoadMillis = 0;
    private PageListener listener;

    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");

    private boolean showErrors;

    /**
     * -1 when not paused, so a second resume without a pause changes nothing.
     */
    private long pausedAt = -1;

    /**
     * Stays true only while every page finished so far was an adjust.com URL with a deep_link or
     * redirect path segment; once false it never turns true again. While it is true, handing a
     * link to another app calls finishNavigation.
     */
    private boolean pendingAdjustRedirect = true;
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;
    private final boolean debugEnabled;

    public FlipboardWebViewClient(final Context context, String pageName, final FeedItem item) {
        // The public constructor always turns error toasts on.
        this(context, pageName, item, true);
    }

    /**
     * Name of the media type's charset, or null when the type or its charset is absent;
     * WebResourceResponse accepts a null encoding.
     */
    private static String getCharsetName(MediaType contentTypeCached) {
        if (contentTypeCached != null) {
            Charset charset = contentTypeCached.charset();
            if (charset != null) {
                return charset.name();
            }
        }
        return null;
    }

    /**
     * Builds type/subtype, falls back to the type alone when either part is null, and returns null
     * for a null media type.
     */
    private static String getMimeType(MediaType contentTypeCached) {
        if (contentTypeCached != null) {
            String type = contentTypeCached.type();
            String subtype = contentTypeCached.subtype();

            if (type != null && subtype != null) {
                return type + "/" + subtype;
            } else {
                return type;
            }
        }
        return null;
    }

    /**
     * Source tag for FlipboardUrlHandler: the URL's non-empty from query parameter, otherwise
     * articleDetailView.
     */
    private static String getFromQuery(Uri uri) {
        if (uri != null) {
            String from = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(from)) {
                return from;
            }
        }
        return "articleDetailView";
    }

    /**
     * True only when the web view's original URL differs from all three item URLs. A null original
     * URL or a missing item yields false, which counts as the item's own page.
     */
    private boolean isOriginalUrlExternal(WebView webView) {

        String originalUrl = webView.getOriginalUrl();
        if (originalUrl != null && item != null) {
            return !(originalUrl.equals(item.getOpenURL()) || originalUrl.equals(item.getSourceURL()) || originalUrl.equals(item.getSourceAMPURL()));
        }

        return false;
    }

    /**
     * Only the path's ending is checked, case-sensitively, so /a/photo.png matches and
     * /a/photo.PNG does not.
     */
    private static boolean isImageUrl(ParsedUrl url) {
        String type = url.encodedPath();

        return type.endsWith("jpg") ||
                type.endsWith("jpeg") ||
                type.endsWith("png") ||
                type.endsWith("gif");
    }

    /**
     * Images come from the image loader and everything else from the response cache. A response is
     * built only when there are non-empty bytes and a MIME type; otherwise null lets the caller
     * fall back to the network.
     */
    private WebResourceResponse buildCachedResponse(ParsedUrl url) {
        Pair<byte[], MediaType> responsePair;
        if (isImageUrl(url)) {
            responsePair = ImageLoader.with(context)
                    .load(url.toString())
                    .loadBytes();
        } else {
            responsePair = ResponseCache.getCachedBytes(url.toString());
        }

        WebResourceResponse response = null;

        byte[] bytes = null;
        String mimeType = null;
        String characterEncoding = null;

        if (responsePair != null) {
            bytes = responsePair.first;
            mimeType = getMimeType(responsePair.second);
            characterEncoding = getCharsetName(responsePair.second);
        }

        if (bytes != null && mimeType != null) {
            long bytesLength = bytes.length;
            if (bytesLength > 0) {
                AtomicInteger counter;
                AtomicLong byteCounter;
                // The served MIME type, not the URL check, picks the counters, so image bytes
                // returned by the response cache still count as shared images.
                if (mimeType.startsWith("image")) {
                    counter = FeedItemValidator.sharedImageCount;
                    byteCounter = FeedItemValidator.sharedImageBytes;
                } else {
                    counter = FeedItemValidator.preloadedDataCount;
                    byteCounter = FeedItemValidator.preloadedDataBytes;
                }
                counter.incrementAndGet();
                byteCounter.addAndGet(bytesLength);
                response = new WebResourceResponse(mimeType, characterEncoding, new ByteArrayInputStream(bytes)) ;
            }
        }
        return response;
    }

    public long getTotalLoadTime() {
        return totalLoadMillis;
    }

    /**
     * Records the time at which the page was paused.
     */
    public void pause() {
        pausedAt = System.currentTimeMillis();
    }

    /**
     * Shifts the page start time by the time spent paused.
     */
    public void resume() {
        // Example: paused at 10,000 ms and resumed at 13,000 ms moves a start time of 9,000 to
        // 12,000, so the three paused seconds are left out of the next recorded load.
        if (pausedAt >= 0) {
            long pausedMillis = (System.currentTimeMillis() - pausedAt);
            log.debug("Site was paused for: %s ms", pausedMillis);
            if (pageStartTime > -1) {
                pageStartTime += pausedMillis;
            }
            pausedAt = -1;
        }
    }

    /**
     * Called when a link was handed to another app while only redirect pages have finished loading.
     * The base class has no implementation for this.
     */
    public void finishNavigation() {
        throw null;
    }

    /**
     * Only request-app-sign-out is handled here, and it casts the context to FlipboardActivity.
     * Everything else goes to FlipboardUrlHandler with the from tag, and its result is returned.
     */
    protected boolean handleFlipboardUrl(String uriSansScheme, Uri uri, WebView view) throws UnsupportedEncodingException {
        if ("request-app-sign-out".equals(uriSansScheme)) {
            FlipboardManager.getFlipboardManager().signOut((FlipboardActivity)context);
            return true;
        } else {
            return FlipboardUrlHandler.handleUrl(context, uri, getFromQuery(uri), null);
        }
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every subresource is logged with the network manager, just as page starts are.
        FlipboardManager.getFlipboardManager().getNetworkManager().logWebRequest(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Records only when a start time and an item exist and progress is 100; otherwise the
        // start time stays for a later finish. The duration is the difference of two
        // currentTimeMillis readings. It goes to the listener and the running total, then timing
        // stops.
        if (pageStartTime > -1 && item != null) {
            if (view.getProgress() == 100) {
                long totalNanos = System.currentTimeMillis() - pageStartTime;
                totalLoadMillis += totalNanos;
                if (listener != null) {
                    listener.onPageTimeRecorded(totalNanos);
                }
                pageStartTime = -1;
            }
        }

        // Once the adjust redirect phase is over, a fully loaded page other than the item's own
        // restarts timing, and the next full finish records it.
        if (!pendingAdjustRedirect && isOriginalUrlExternal(view)) {
            if (view.getProgress() == 100) {
                if (listener != null) {
                    listener.onPageResumed();
                }
                pageStartTime = System.currentTimeMillis();
            }
        }

        ParsedUrl parsedUrl = ParsedUrl.parse(url);
        // Runs after the timing checks, so the page that just finished was judged with the
        // previous value. The non-short-circuit & keeps a false value false. Example: a path such
        // as adjust.com/redirect/x keeps it true; any other host or path, or an unparsable URL,
        // clears it for good.
        pendingAdjustRedirect = (parsedUrl != null && "adjust.com".equals(parsedUrl.host()) && (parsedUrl.pathSegments().contains("deep_link") || parsedUrl.pathSegments().contains("redirect"))) & pendingAdjustRedirect;

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getFlipboardManager().getNetworkManager().logWebRequest(url);

        if (listener != null) {
            listener.onPageStart(url, !isOriginalUrlExternal(view));
        }

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failingUrl = request.getUrl().toString();

        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", errorCode, description));
        }

        // Only failures of the main page URL, not subresources, blank the page and show a toast,
        // and only when errors are enabled. The toast text depends on whether the network is
        // connected.
        if (showErrors && failingUrl.equals(view.getUrl())) {
            view.loadUrl("about:blank");
            if (!FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) {
                AndroidUtils.showShortToastRes(context, R.string.network_not_available);
            } else {
                AndroidUtils.showShortToastRes(context, R.string.please_try_again_later);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base class decides the outcome, which by default cancels the load; this override
        // only adds a debug log.
        super.onReceivedSslError(view, handler, error);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        String url = request.getUrl().toString();
        WebResourceResponse response = null;

        ParsedUrl parsedUrl = null;
        try {
            // A parse failure is reported and leaves parsedUrl null, which skips the cache below.
            parsedUrl = ParsedUrl.parse(url);
        } catch (Throwable t) {
            CrashlyticsLogger.logException(t, null);
        }

        //If user is offline return a cached response if we have it. Otherwise only check the cache if preloaded content or image sharing is allowed.
        boolean isOffline = !FlipboardManager.getFlipboardManager().getNetworkManager().isEnabled();
        // Example: online with preloaded content off and image sharing on, a .png request is
        // looked up in the cache but an HTML page is not.
        boolean allowProcess = isOffline || allowPreloadedContent || (allowImageSharing && parsedUrl != null && isImageUrl(parsedUrl));

        // Debug users always skip cached responses and load from the network.
        if (!debugEnabled && allowProcess && parsedUrl != null) {
            try {
                response = buildCachedResponse(parsedUrl);
            } catch (Throwable throwable) {
                CrashlyticsLogger.logException(throwable, null);
            }
       }

        if (response == null) {
            // Falls back to the base class's string overload, which leaves the fetch to the web
            // view.
            response = super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file://")) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // Schemes the web view doesn't load itself: IntentUri-compatible links and externally handled schemes.
        if (!FLWebView.ALLOWED_SCHEMES.contains(scheme)) {
            // The intent is made browsable and stripped of its component and selector before
            // launch. When no app resolves it, browser_fallback_url is loaded in place and the
            // method returns before the redirect check.
            if ("intent".equals(scheme)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (AgentInfoHolder.canResolve(context, intent)) {
                        context.startActivity(intent);
                    } else {
                        String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null) {
                            view.loadUrl(fallback);
                            return true;
                        }
                    }
                } catch (URISyntaxException e) {
                    FlipLog.MAIN.error(e);
                    AndroidUtils.showShortToastRes(context, R.string.activity_to_resolve_intent_not_found);
                }
            } else {
                // Schemes that are neither allowed nor external are swallowed silently.
                if (!FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
                    return true;
                }
                AgentInfoHolder.openUri(context, uri);
            }

            if (pendingAdjustRedirect) {
                finishNavigation();
            }
            return true;
        }

        if (url.startsWith("flipboard:")) {
            try {
                // Everything after flipboard: plus the parsed URI goes to the handler. Its result
                // is ignored and the web view never loads the link.
                String uriSansScheme = url.substring("flipboard:".length());
                handleFlipboardUrl(uriSansScheme, uri, view);
            } catch (UnsupportedEncodingException e) {
                FlipLog.MAIN.error(e);
            }
            return true;
        }

        if (url.startsWith("mailto:")) {
            // Opens an email app with ACTION_SENDTO. If none resolves, a toast appears only when
            // errors are enabled, and the link is consumed either way.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/html");
            intent.setData(Uri.parse(url));

            if (AgentInfoHolder.canResolve(context, intent)) {
                context.startActivity(intent);
            } else if (showErrors) {
                AndroidUtils.showShortToastRes(context, R.string.activity_to_resolve_email_intent_not_found);
            }
            return true;
        }

        // Any URL the app's own handler accepts opens natively with the detail source.
        if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
            // opened Flipboard URL
            return true;
        }

        if (videoUrlPattern.matcher(url).find()) {
            String sectionId = null;
            if (item != null) {
                sectionId = item.getSectionID();
            }

            String remoteID = item != null ? item.getIdString() : null;
            // Section and item ids come from the item when one exists, otherwise null.
            VideoIntentFactory.launchVideo(context, sectionId, null, remoteID, null, url, "detail", false, false, null);
            return true;
        }

        // Looks for an app intent for the URL that leaves out the configured blacklist. With none,
        // or when the launch throws, false lets the web view load the page itself.
        Intent externalAppIntent = AgentInfoHolder.createViewIntent(context, url, FlipboardManager.getFlipboardManager().getResources().getString(R.string.view_with_app), ConfigHolder.getConfig().getWebViewAppIntentBlacklist());
        if (externalAppIntent != null) {
            try {
                context.startActivity(externalAppIntent);
                if (pendingAdjustRedirect) {
                    finishNavigation();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    private FlipboardWebViewClient(Context context, String pageName, final FeedItem item, boolean showErrors) {
        // Calls getUid on getCurrentUser(), so constructing this client needs a current user.
        // Debug users get extra Crashlytics logging and no cache interception.
        debugEnabled = ConfigHolder.getConfig().getDebugUsers().contains(FlipboardManager.getFlipboardManager().getCurrentUser().getUid());
        this.context = context;
        this.showErrors = showErrors;
        this.pageName = pageName;
        this.item = item;
        // The config flags are read once into final fields, so later config changes don't reach an
        // existing client.
        this.allowPreloadedContent = ConfigHolder.getConfig().getAllowUsingPreloadedArticleContent();
        this.allowImageSharing = ConfigHolder.getConfig().getAllowSharingImageData();

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", BinaryDecoder.serialize(item)));
        }
    }

}
