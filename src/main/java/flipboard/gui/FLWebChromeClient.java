/*
 * Handles WebView chrome callbacks. JavaScript alert, confirm and prompt get the default handling
 * only when the page URL's host is the app's own host or one of its subdomains; otherwise they are
 * cancelled and logged as a usage event. New-window requests are resolved from the hit test: a
 * link target is opened directly, and otherwise a popup WebView catches its first navigation and
 * forwards it. openUrl picks between a mail intent, the in-app URL handler, loading into the
 * originating WebView, or an external viewer, depending on a remote flag.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.experiments.RemoteConfigFlags;
import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.AppManager;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Chrome client that blocks JavaScript dialogs from foreign hosts and routes popup windows.
 */
public class FLWebChromeClient extends WebChromeClient {
    private String sourceUrl;
    private FeedItem feedItem;

    /**
     * Static bridge that the popup's anonymous WebViewClient uses to reach the private openUrl of
     * the given client.
     */
    static void openUrlFromPopup(FLWebChromeClient client, String url, Context context, WebView view) {
        client.openUrl(url, context, view);
    }

    /**
     * Build an empty chrome client
     */
    public FLWebChromeClient() {
        // Delegates with no source URL and no feed item.
        this(null, null);
    }

    protected FLWebChromeClient(String sourceUrl, FeedItem item) {
        this.feedItem = item;
        this.sourceUrl = sourceUrl;
    }

    /**
     * Calls to alert, prompt, and confirm are allowed for the app's own host,
     * but these are disabled for other sites.
     */
    private static boolean isAppHost(String url) {
        if (url != null) {
            // Exact host match or a suffix match that includes the leading dot, so a host merely
            // ending in the same letters without a dot boundary is rejected; a URL without a host
            // gives false.
            String host = Uri.parse(url).getHost();
            if (host != null && (host.equals("newsapp.example") || host.endsWith(".newsapp.example"))) {
                return true;
            }
        }
        return false;
    }

    private static void reportBlockedUrl(String url, String displayStyle) {
        // Keeps only the part before the first '?', so query parameters are not sent with the
        // event; a null URL is reported as null.
        String contentUrifiedUrl = url != null ? url.split("\\?")[0] : null;
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, contentUrifiedUrl);
        event.set(UsageEvent.CommonEventData.display_style, displayStyle);
        event.submit();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (isAppHost(url)) {
            return super.onJsAlert(view, url, message, result);
        }
        reportBlockedUrl(url, "alert");
        // Cancelling and returning true marks the dialog as handled, so none is shown and the
        // page's call returns as dismissed.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isAppHost(url)) {
            return super.onJsConfirm(view, url, message, result);
        }
        reportBlockedUrl(url, "confirm");
        // A cancelled confirm reaches the page as false.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isAppHost(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        reportBlockedUrl(url, "prompt");
        // A cancelled prompt reaches the page as no value.
        result.cancel();
        return true;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap defaultPoster = super.getDefaultVideoPoster();
        // Falls back to a bundled play icon when the platform supplies no poster.
        if (defaultPoster == null) {
            Resources rs = AppManager.getInstance().getResources();
            defaultPoster = BitmapFactory.decodeResource(rs, R.drawable.icon_play_down);

        }
        return defaultPoster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only error-level messages, and only for a current user whose uid is on the configured
        // debug list, are written to the crash log.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && ConfigHolder.getConfig().getDebugUsers().contains(AppManager.getInstance().getCurrentUser().getUid())) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
        }

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit test describes the element last touched, so a link tap yields its URL through
        // getExtra.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result != null) {
            String href = result.getExtra();
            if (href != null) {
                // Opening the link directly and returning true without sending resultMsg means no
                // new window is created.
                openUrl(href, webView.getContext(), webView);
            } else {
                // Without a link URL the target is known only once the popup navigates, so an
                // off-screen WebView is handed over to receive it.
                final WebView popupWebView = new WebView(webView.getContext());
                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The popup's first navigation is redirected using the originating
                        // WebView, then the popup is destroyed; returning true stops the popup
                        // from loading it.
                        openUrlFromPopup(FLWebChromeClient.this, url, webView.getContext(), webView);
                        view.destroy();
                        return true;
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                // Sending the message attaches the popup WebView as the new window.
                resultMsg.sendToTarget();
            }
            return true;
        }
        // Without a hit-test result, false reports that no window was created.
        return false;
    }

    /**
     * Opens a popup or mail link in the app, or in an external viewer when in-app handling is off.
     */
    private void openUrl(String url, Context context, WebView webView) {
        if (RemoteConfigFlags.isInAppUrlHandlingEnabled()) {
            // mailto links go to an app that handles ACTION_SENDTO; a toast reports when no such
            // app exists.
            if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse(url));
                if (AgentInfoHolder.canResolveIntent(context, i)) {
                    context.startActivity(i);
                } else {
                    AndroidUtils.showShortToastRes(context, R.string.activity_to_resolve_email_intent_not_found);
                }
            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "articleDetailView", null)) {
                // load the url into the originating webview
                webView.loadUrl(url);
            }
        } else {
            // With in-app handling off, every URL, mailto included, is sent to an external viewer;
            // if nothing can open it, the exception is swallowed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app can open this link
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Reports the custom view as hidden at once, so the WebView leaves fullscreen mode right
        // after entering it.
        callback.onCustomViewHidden();
    }
}
