/*
 * Drives a WebView on a detail screen. It configures the settings and the chrome and page clients,
 * loads the item's URL, and offers a reader mode: after a page finishes it runs the Readability
 * scripts bundled in assets, decodes the result, and shows it in a bottom sheet that can send a
 * chosen URL back to be loaded. While the view is attached, a watchdog checks load progress at a
 * configured interval. If progress has moved by no more than a configured limit, the watchdog
 * clears the cache and reloads the current URL once. Progress and errors go to an optional
 * ProgressListener, and back presses walk the web history.
 */
package app.detail;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ads2.ReaderEduHelper;

import app.util.AgentInfoHolder;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.ReaderBottomSheet;
import flipboard.gui.ReaderDocumentWebViewClient;
import flipboard.gui.ReaderUrl;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardWebViewClient;

import okio.Okio;
import serialization.BinaryDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.feed.FeedItem2;
import app.feed.UrlItem;

import rx.DisposableObserver;
import rx.LifecycleUtil;
public class WebDetailView {
    private static final FlipLog LOG = FlipLog.getLog("webdetailview");
    final FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
    private final FLWebView webView;
    private final Section section;
    private final FeedItem item;
    /**
     * Read once from config at construction; later config changes do not affect this instance.
     */
    private final boolean cacheEnabled = ConfigHolder.getConfig().getEnableWebViewReloadCache();
    private DetailActivity activity;
    private FlipboardWebViewClient.PageListener pageCallback;
    /**
     * Set to true on the first evaluation and never reset, so Readability runs only for the first
     * finished page of this instance.
     */
    private boolean readerLoading = false;
    private ReaderBottomSheet readerFragment;
    /**
     * uptimeMillis of the last back press that was acted on, used for the 400 ms debounce.
     */
    private long lastBackPressTime;
    private String currentUrl;
    private ReaderDocument readerDocument;
    private boolean readerEnabled = ReaderEduHelper.isReaderEnabled();
    /**
     * Latest load progress, with 100 stored as 0 so that a completed load never counts as progress
     * for the watchdog.
     */
    private int progress;
    /**
     * Progress seen at the previous watchdog check, used as the baseline for the next diff.
     */
    private int lastClearProgress = 0;
    /**
     * A no-argument Handler binds to the looper of the constructing thread; scheduling and
     * removing the watchdog both go through it.
     */
    private Handler handler = new Handler();
    private boolean cacheCleared = false;
    private String readerHtml;
    private ProgressListener progressListener;
    private String readabilityScript;
    /**
     * Watchdog step. With limit 10 and baseline 0: progress 5 gives diff 5, which is at or under
     * the limit, so the cache is cleared and the page reloaded. Progress 40 gives diff 40, so the
     * baseline becomes 40 and the check is rescheduled. A diff of 0 or less, such as after a
     * finished load stored as 0, stops the checks without rescheduling. cacheCleared limits the
     * reset to once per instance.
     */
    private Runnable clearCacheRunnable = new Runnable() {
        @Override
        public void run() {
            int diff = progress - lastClearProgress;
            if (cacheCleared || !cacheEnabled || diff <= 0) {
                return;
            }
            if (diff <= ConfigHolder.getConfig().getWebViewClearCacheProgressLimit()) {
                // clear cache
                webView.clearCache(true);
                // The blank page is loaded before currentUrl is loaded again.
                webView.loadUrl("about:blank");
                webView.loadUrl(currentUrl); // reload
                cacheCleared = true;
                Bundle bundle = new Bundle();
                bundle.putString("url", currentUrl);
                FlipboardManager.getFlipboardManager().getFirebaseAnalytics().logEvent("web_detail_view_reset", bundle);
            } else {
                lastClearProgress = progress;
                handler.postDelayed(clearCacheRunnable, ConfigHolder.getConfig().getWebViewClearCacheTimeout());
            }
        }
    };
    /**
     * Starts the watchdog when the web view attaches; on detach it cancels the watchdog and stops
     * any page load in progress.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            //schedule cache clear task
            if (cacheEnabled) {
                handler.postDelayed(clearCacheRunnable, ConfigHolder.getConfig().getWebViewClearCacheTimeout());
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (cacheEnabled) {
                // cancel cache check if the web view is not showing
                handler.removeCallbacks(clearCacheRunnable);
            }
            if (webView != null) {
                // stop loading the web page
                webView.stopLoading();
            }
        }
    };

    /**
     * The item's URL is loaded only when the item is not a status and has a web URL; otherwise the
     * web view is left without settings or clients from this class.
     */
    public WebDetailView(DetailActivity activity, FLWebView webView, Section section, FeedItem item, FlipboardWebViewClient.PageListener pageCallback) {
        this.webView = webView;
        this.section = section;
        this.item = item;
        this.activity = activity;
        this.pageCallback = pageCallback;

        String targetURL = item.getWebUrl();

        if (!item.isStatus() && targetURL != null) {
            loadReadabilityScripts(activity.getAssets());
            configureWebView();
            loadUrl(targetURL);
        }
    }

    /**
     * No item is kept, so reader evaluation never runs and nothing is loaded; the caller must call
     * loadUrl.
     */
    public WebDetailView(DetailActivity activity, FLWebView webView, Section section, FlipboardWebViewClient.PageListener pageCallback) {
        this.webView = webView;
        this.section = section;
        this.item = null;
        this.activity = activity;
        this.pageCallback = pageCallback;
        loadReadabilityScripts(activity.getAssets());
        configureWebView();
    }

    /**
     * Error handler for the reader URL stream; the throwable is not inspected.
     */
    private void dismissReaderDialog(Throwable t) {
        readerFragment.dismiss();
    }

    private void configureWebView() {
        // The chrome and page clients get the activity section's remote id, or null when there is
        // no section.
        String channelID = (activity.getSection() != null) ? activity.getSection().getRemoteId() : null;

        final WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        // Support multiple windows
        settings.setSupportMultipleWindows(true);

        webView.setScrollBarStyle(0); //SCROLLBARS_INSIDE_OVERLAY
        webView.setWebChromeClient(new FLWebChromeClient(channelID, item) {

            private View customView;
            private WebChromeClient.CustomViewCallback customViewCallback;
            private int originalSystemUiVisibility;
            private int originalOrientation;

            // Removes the fullscreen view and restores the UI visibility and orientation saved in
            // onShowCustomView, then notifies the saved callback; it needs a custom view to be
            // currently shown.
            @Override
            public void onHideCustomView() {
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
                customView = null;
                activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
                activity.setRequestedOrientation(originalOrientation);
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The listener still receives the raw value, including 100.
                progress = (newProgress == 100) ? 0 : newProgress;
                if (progressListener != null) {
                    progressListener.onProgress(newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second show request while a view is already showing hides the current one and
                // returns without showing the new view.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = activity.getRequestedOrientation();
                customViewCallback = callback;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(customView);
                // Enters fullscreen and lets the user's rotation setting decide orientation while
                // the custom view is shown.
                AgentInfoHolder.setFullscreen(activity);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        FlipboardWebViewClient webViewClient = new FlipboardWebViewClient(activity, channelID, item) {

            @Override
            public void finishNavigation() {
                WebDetailView.this.activity.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            // Records the finished URL as currentUrl, which the watchdog and getUrl use, then
            // stops the watchdog and runs reader extraction.
            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page finished %s", url);
                WebDetailView.this.currentUrl = url;
                super.onPageFinished(view, url);
                cancelPendingClear();
                evaluateReadability(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
            }

            // A load error stops the watchdog, resets progress and tells the listener.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                cancelPendingClear();
                progress = 0;
                if (progressListener != null) {
                    progressListener.onError();
                }
            }
        };
        if (pageCallback != null) {
            webViewClient.setListener(pageCallback);
        }
        webView.setFlWebViewClient(webViewClient);
        // The web view's referrer is set only when the item converts to a UrlItem.
        if (item != null) {
            FeedItem2<FeedItem> validItem = ValidItemConverterKt.toValidItem(item, false);
            if (validItem instanceof UrlItem) {
                webView.referrer = (UrlItem) validItem;
            }
        }
        // The attach listener is added last, so the watchdog starts only after the clients are in
        // place.
        webView.addOnAttachStateChangeListener(attachListener);
    }

    /**
     * Reads the three assets as UTF-8 and joins the two scripts with a newline so that one
     * evaluateJavascript call runs both. If any asset fails to open or read, the error is only
     * logged, and readabilityScript and readerHtml stay unset.
     */
    private void loadReadabilityScripts(AssetManager assetManager) {
        try (InputStream stream1 = assetManager.open("Readability.js");
             InputStream stream2 = assetManager.open("reader-extract.js");
             InputStream stream3 = assetManager.open("reader.html")) {
            String js1 = Okio.buffer(Okio.source(stream1)).readByteString().string(StandardCharsets.UTF_8);
            String js2 = Okio.buffer(Okio.source(stream2)).readByteString().string(StandardCharsets.UTF_8);
            String html = Okio.buffer(Okio.source(stream3)).readByteString().string(StandardCharsets.UTF_8);
            readabilityScript = js1 + "\n" + js2;
            readerHtml = html;
        } catch (IOException e) {
            LOG.debug("Can't open readability related files");
        }
    }

    private void evaluateReadability(WebView view) {
        // Extraction needs a view, an item, reader mode enabled, and no earlier extraction.
        if (view != null && item != null && readerEnabled && !readerLoading) {
            readerLoading = true;
            view.evaluateJavascript(readabilityScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        // The script result is decoded into a ReaderDocument, and pageCallback is
                        // told whether it has a document payload. A RuntimeException while
                        // decoding is only logged, and readerDocument keeps its previous value.
                        readerDocument = BinaryDecoder.decode(value, ReaderDocument.class);
                        if (pageCallback != null) {
                            pageCallback.onSlowPageLoad(hasDocumentPayload());
                        }
                    } catch (RuntimeException e) {
                        LOG.debug("Error parsing the reader json to ReaderDocument class");
                    }
                }
            });
        }
    }

    /**
     * True only when the document, its payload and the payload's document are all non-null.
     */
    private boolean hasDocumentPayload() {
        return readerDocument != null && readerDocument.getPayload() != null
                && readerDocument.getPayload().getDocument() != null;
    }

    /**
     * Closes the bottom sheet and loads the URL chosen in reader mode into this web view.
     */
    private void onReaderResult(ReaderUrl readerUrl) {
        readerFragment.dismiss();
        loadUrl(readerUrl.getUrl());
    }

    /**
     * Needs a non-null item. The sheet is created and shown only when the item has an id and there
     * is a section. URL events from the reader are handled until the sheet is destroyed.
     */
    public void openReaderView() {
        boolean fromNotifications = activity.launchedByFlipboard;
        String referringURL = activity.openedFromSeneca ? activity.getNavFrom() : null;
        // display bottom sheet fragment
        if (item.getId() != null && section != null) {
            readerFragment = ReaderBottomSheet.create(this.readerDocument, this.readerHtml, item.getId(),
                    section.getRemoteId(), fromNotifications, referringURL);
            readerFragment.show(activity.getSupportFragmentManager(), "reader_view_fragment");
        }

        ReaderDocumentWebViewClient.Companion.getUrlEvents()
                .doOnNext(this::onReaderResult)
                .doOnError(this::dismissReaderDialog)
                .compose(LifecycleUtil.<ReaderUrl>untilDestroyed(this.readerFragment))
                .subscribe(new DisposableObserver<>());
    }

    public void loadUrl(String url) {
        LOG.debug("load url in webdetailView %s", url);
        currentUrl = url;
        webView.loadUrl(url);
    }

    /**
     * Returns false, leaving the press to the caller, while a touch is active or within 400 ms of
     * the last handled press; for example, presses at 1000 and 1300 ms leave the second ignored.
     * Otherwise it goes back in web history when possible.
     */
    public boolean handleBackPress() {
        long now = android.os.SystemClock.uptimeMillis();
        if (flipboardManager.hasTouchActive() || now - lastBackPressTime < 400L) {
            return false;
        }
        lastBackPressTime = now;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The watchdog is removed through runOnMainThread, so the removal always happens on the main
     * thread.
     */
    void cancelPendingClear() {
        flipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cacheEnabled) {
                    handler.removeCallbacks(clearCacheRunnable);
                }
            }
        });
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public String getUrl() {
        return this.currentUrl;
    }

    public FlipboardWebViewClient getWebViewClient() {
        return webView != null ? webView.getFlWebViewClient() : null;
    }

    public FLWebView getWebView() {
        return webView;
    }

    /**
     * onProgress gets the raw 0 to 100 value from the chrome client, and onError is called after a
     * page load error.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onError();
    }


}
