/*
 * WebView that routes page and data loads through the main thread and adds app headers, a Referer
 * and per-host autoplay rules to each URL load. Setup enables DOM storage, optionally JavaScript,
 * and a sanitized user agent. It also copies every cookie of the current user's accounts into the
 * CookieManager, and finishes the hosting FlipboardActivity if that fails. URLs whose scheme is
 * outside ALLOWED_SCHEMES go to another app when one can open them. The view pauses when its
 * window is GONE, resumes when VISIBLE, and passes over-scrolls to an optional listener.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.collection.ArrayMap;

import app.ads2.CrashlyticsLogger;
import app.ads2.SnackbarHelper;
import app.feed.UrlItem;
import app.ui.webview.NestedScrollWebView;
import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util.StringUtils;
import app.util2.AndroidUtils;

import referrer.ReferrerHelper;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardWebViewClient;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ParsedUrl;

public class FLWebView extends NestedScrollWebView {
    private static final FlipLog LOG = FlipLog.getLog("FLWebView");
    /**
     * Schemes that loadUrl keeps in the view without first offering them to other apps; the lookup
     * compares the exact scheme string, case included.
     */
    public static final List<String> ALLOWED_SCHEMES = StringUtils.toList("javascript", "flipboard", "flipmag", "http", "https", "about", "mailto");
    public static final List<String> EXTERNAL_SCHEMES = StringUtils.toList("market", "android-app");

    public interface TouchListener {
    }

    private final FlipboardManager service;

    /**
     * When set, the Referer header is built from this item instead of from the URL being loaded.
     */
    public UrlItem referrer;
    public OverScrollListener overScrollListener;
    private float downX;
    private float downY;

    private FlipboardWebViewClient flWebViewClient;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        service = FlipboardManager.getFlipboardManager();

        setupWebView();
    }

    private void setupWebView() {
        final FLWebChromeClient chromeClient = new FLWebChromeClient();
        setWebChromeClient(chromeClient);

        WebSettings webSettings = getSettings();
        // JavaScript is turned on only when the remote config allows it; otherwise the WebView
        // default stays.
        if (ConfigHolder.getConfig().getEnableWebViewJavascript()) {
            webSettings.setJavaScriptEnabled(true);
        }
        webSettings.setDomStorageEnabled(true);
        String userAgent = webSettings.getUserAgentString();
        userAgent = SnackbarHelper.sanitizeUserAgent(userAgent);
        webSettings.setUserAgentString(userAgent);
        webSettings.setNeedInitialFocus(false);
        LOG.debug("init webview with user-agent: %s", webSettings.getUserAgentString());
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this view before the account cookies are added.
            cookieManager.setAcceptThirdPartyCookies(this, true);

            Map<String, Account> accounts = service.getCurrentUser().accounts;
            for (Account account : accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        // Each cookie is written as "name=value" on its own domain, with no other
                        // attributes.
                        String cookieString = StringFormatter.format("%s=%s", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                }
            }
        } catch (Exception e) {
            FlipLog.MAIN.error(e);
            CrashlyticsLogger.logException(e, "Error with init");
            // On any setup error the user sees a toast and the hosting activity is finished. The
            // cast expects a FlipboardActivity context, and the return skips the download
            // listener.
            AndroidUtils.showShortToastRes(getContext(), R.string.please_try_again_later);
            ((FlipboardActivity) getContext()).finish();
            return;
        }

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads are handed to whatever app handles ACTION_VIEW for the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app can open this download
                }
            }
        });
    }

    private void loadDataInternal(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, final boolean fromJavascript) {
        // Off the main thread, the call is reposted through the public loadDataWithBaseURL, which
        // re-enters here on the main thread.
        if (!service.isMainThread()) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }
        try {
            // A NullPointerException from the WebView is logged and shown as a toast instead of
            // being thrown.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException e) {
            FlipLog.MAIN.error(e);
            CrashlyticsLogger.logException(e, "Error with loadDataWithBaseURL");
            AndroidUtils.showShortToastRes(getContext(), R.string.please_try_again_later);
        }
    }

    public FlipboardWebViewClient getFlWebViewClient() {
        return flWebViewClient;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loadDataInternal(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        // Uri.getScheme is null for a URL without a scheme, and null is not in the list, so such
        // URLs take this path too.
        if (!ALLOWED_SCHEMES.contains(uri.getScheme())) {
            // Before letting the app itself handle a link, let other apps handle it
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Leaves only when some app resolves the intent; otherwise the URL still loads in this
            // view.
            if (AgentInfoHolder.canResolveIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }
        // The scheme check runs before this thread hop, and runs again when the reposted call
        // re-enters loadUrl.
        if (!service.isMainThread()) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }
        Map<String, String> headers = new ArrayMap<>();
        // The app header joins version, manufacturer/model and OS with '-', and Accept-Language
        // uses Locale.toString, such as "en_US".
        headers.put("X-Flipboard-App", StringFormatter.format("%s-%s-%s", service.getAppVersion(), service.getDeviceManufacturerModel(), service.getOsVersion()));
        headers.put("Accept-Language", Locale.getDefault().toString());
        ParsedUrl parsedUrl = ParsedUrl.parse(url);

        // Playback without a tap is allowed only for hosts on the config's allowlist, and a URL
        // that can't be parsed always needs a gesture.
        getSettings().setMediaPlaybackRequiresUserGesture(parsedUrl == null || !ConfigHolder.getConfig().getDomainsToAllowAutoPlayInWebView().contains(parsedUrl.getHost()));
        try {
            // Built inside the try, so a NullPointerException from the referrer helper is caught
            // as well.
            headers.put("Referer", referrer != null ? ReferrerHelper.forUrlItem(referrer) : ReferrerHelper.forUrl(url));
            super.loadUrl(url, headers);
        } catch (NullPointerException e) {
            LOG.error(e);
            CrashlyticsLogger.logException(e, "Error with loadUrl");
            AndroidUtils.showShortToastRes(getContext(), R.string.please_try_again_later);
        }
        // Runs even after a caught load failure.
        requestFocus();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrollListener != null) {
            // The listener is called after the superclass has handled the over-scroll.
            overScrollListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only events whose action index is 0 update the stored down values, and ACTION_UP resets
        // both to 0.
        if (ev.getActionIndex() == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawY();
                    downY = getScrollY();
                    break;
                case MotionEvent.ACTION_UP:
                    downX = downY = 0;
                    break;
            }
        }
        try {
            // A NullPointerException from WebView touch handling is logged and the event is
            // counted as handled.
            return super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            FlipLog.MAIN.error(e);
            return true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE leaves the paused or resumed state as it was.
        if (visibility == View.GONE) {
            onPause();
            LOG.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == View.VISIBLE) {
            onResume();
            LOG.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    public void setFlWebViewClient(FlipboardWebViewClient client) {
        super.setWebViewClient(client);
        // Kept so getFlWebViewClient returns this client; clients set through setWebViewClient are
        // not recorded here.
        flWebViewClient = client;
    }

    @SuppressWarnings("UnusedParameters")
    public void setTouchListener(TouchListener listener) {
    }

    @Override
    public void stopLoading() {
        SnackbarHelper.trace("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface OverScrollListener {
        void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
