/*
 * Decides when a section's pager gets its next ad and reports what happens to every ad.
 * onPageLanded counts the pages the user moves through. Once the server-configured pacing allows,
 * requestAd fetches an ad from Flint, or directly from DFP under a preference, together with
 * brand-safety data and source URLs from the pages around the likely insertion point.
 * createAdListener receives each loaded ad: a full-page ad waits in nextAd until getNextAd hands
 * it out, while a native ad goes straight to the pager's callback and stays unseenAd until landed
 * on. Placed slots are kept per page in AdSlotStore so pages jumped over can be reported as
 * skipped. The static methods log impressions, clicks and metrics for any ad.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.ads.AdSlotConfig;

import app.ads2.CrashlyticsLogger;
import app.ads2.IntentLauncher;
import app.ads2.NativeAdHelper;

import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util.StringUtils;

import app.usage.UsageEventFactory;

import app.util2.AndroidUtils;

import ads.AdHelper;
import ads.BrandSafetyTargetingKeys;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.Floater;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;

import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;

import okhttp3.HttpUrl;

import rx.ConflatedState;
import rx.ObserverAdapter;

public class FeedAdManager {

    /**
     * Read from AccessibilityManager on the first reset and then kept for the process; while touch
     * exploration is on, ads stay off in every section.
     */
    private static Boolean touchExplorationEnabled;
    @SuppressWarnings({"TypeMayBeWeakened"})
    private SizeProvider sizeProvider;
    /**
     * The native ad handed to the pager's callback that the user has not landed on yet. While it
     * is set, further native ads are logged as unplaced and requestDfpAd refuses to run.
     */
    public Ad unseenAd;

    /**
     * Content pages moved forward through since the last ad; compared with the ad's
     * min_pages_before_shown and with the fetch threshold in onPageLanded.
     */
    private volatile int pagesSinceLastAd;
    /**
     * Highest page index counted so far, -1 after reset; flipping back to earlier pages doesn't
     * raise it.
     */
    private volatile int lastPageIndexShown;
    /**
     * The ad most recently handed out or placed; its page decides when onPageLanded restarts
     * counting toward the next fetch.
     */
    volatile Ad lastAd;
    /**
     * Page of the last ad the user passed, kept by updateLastAdPage and -1 after reset;
     * getInsertionRange starts pacing pages after it.
     */
    volatile int lastAdPageIndex;
    /**
     * The fetch in flight; while non-null, a second request is refused, and each request's
     * doFinally clears it.
     */
    volatile io.reactivex.rxjava3.disposables.Disposable adRequest;
    /**
     * The page the user is on, -1 after reset; onPageLanded uses its previous value to find slots
     * jumped over.
     */
    private volatile int currentPageIndex;
    private final AdSlotConfig adParams;
    private kotlin.jvm.functions.Function1<AdSlot, Object> adCallback;
    /**
     * Ads passed (landed on or skipped) since reset; it picks the pacing entry and, plus one, is
     * sent as the number of the next requested ad.
     */
    private int pageCounter;
    /**
     * Set when a fetch is due but must wait for enough content pages; cleared when the fetch goes
     * out or on reset.
     */
    private boolean pendingFetch = false;

    /**
     * Receives ads that were clicked or had a metric logged for them
     */
    public static final ConflatedState<Ad> adRegistry = new ConflatedState<>();
    /** The same stream of ads under the name page views listen on. */
    public static final ConflatedState<Ad> adEventBus = adRegistry;
    /** Ads whose impression was just logged. */
    private static final ConflatedState<Ad> impressionBus = new ConflatedState<>();

    /**
     * Each ad whose impression logImpression logged with an impression value.
     */
    public static io.reactivex.rxjava3.core.Observable<Ad> impressionEvents() {
        return impressionBus.events();
    }
    /** Set while an ad fetch waits for the user's consent; the pager fetches once consent is ready. */
    public boolean pendingConsent;
    /**
     * A fresh store replaces it on each reset.
     */
    private AdSlotStore slots;

    /**
     * While true, onPageLanded still decides, but sends no fetch.
     */
    public Boolean adRequestsPaused = false;
    /**
     * On only when the pref_key_enable_ads preference is on and touch exploration is off; computed
     * by reset, so ads stay off until the first reset.
     */
    private boolean adsEnabled;
    /**
     * Pacing used when the section id is null or the config has no list for the section's key.
     */
    private static int defaultPacing = 7;
    private final String sectionId;
    /**
     * While true, getNextAd hands out nothing; set for a slot with brand-safety keys, by
     * dismissAd, or through setPlacingFullPageAd.
     */
    private boolean nextAdBlocked = false;

    public static final FlipLog log = FlipLog.getLog("admanager");

    /**
     * The event sent along with an ad's impression value; key is the name passed to the Flint
     * request.
     */
    public enum AdEvent2 {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEvent2(String key) {
            this.key = key;
        }
    }

    private FeedAdManager(String sectionId, AdSlotConfig ap, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdSlot, Object> cb) {
        this.sectionId = sectionId;
        adParams = ap;
        this.sizeProvider = sizeProvider;
        adCallback = cb;
    }

    /**
     * Static readers of instance state for the listener and the fetch lambdas.
     */
    static AdSlotConfig getAdParams(FeedAdManager tracker) {
        return tracker.adParams;
    }

    static SizeProvider getSizeProvider(FeedAdManager tracker) {
        return tracker.sizeProvider;
    }

    static int getPageCounter(FeedAdManager tracker) {
        return tracker.pageCounter;
    }

    static int getPacing(FeedAdManager tracker) {
        return tracker.computePacing();
    }

    static kotlin.jvm.functions.Function1<AdSlot, Object> getAdCallback(FeedAdManager tracker) {
        return tracker.adCallback;
    }

    /**
     * Pacing for this section at the current pageCounter, from the regular (not NGL) table.
     */
    private int computePacing() {
        return getAdPacing(sectionId, pageCounter, false);
    }

    /**
     * Picks the section's pacing list from config (the NGL table when noNativeTag): "homefeed" for
     * the cover-stories section, "feed" for any other. It indexes that list by page number,
     * holding the last entry once the number runs past the end. Example with list [3, 5, 7]: page
     * 0 gives 3, page 1 gives 5, and page 2 or later gives 7.
     */
    @SuppressWarnings("SameParameterValue")
    public static int getAdPacing(String sectionId, int pageNumber, boolean noNativeTag) {
        if (sectionId == null) return defaultPacing;

        String key = "auth/flipboard/coverstories".equals(sectionId) ? "homefeed" : "feed";
        List<Integer> pacingForSection = (noNativeTag ? ConfigHolder.get().getAdPacingNGL() : ConfigHolder.get().getAdPacing()).get(key);
        if (pacingForSection == null) {
            return defaultPacing;
        }
        if (pageNumber >= pacingForSection.size()) {
            pageNumber = pacingForSection.size() - 1;
        }
        return pacingForSection.get(pageNumber);
    }

    /**
     * Builds the observer that each ad request and fallback load reports to; results go through
     * onValue, and failures are only logged.
     */
    private ObserverAdapter<AdSlot> createAdListener() {

        return new ObserverAdapter<AdSlot>() {
            @Override
            public void onValue(AdSlot slot) {
                int pacing = getPacing(FeedAdManager.this);
                // Every delivered ad takes the section's current pacing as its page and item
                // minimum, replacing what came with it.
                slot.ad.min_items_before_shown = pacing;
                slot.ad.min_pages_before_shown = pacing;

                Ad.Asset assetToShow = null;
                boolean haveAd = false;

                // The lock keeps nextAd consistent with getNextAd, cancel and discardPendingAd,
                // which hold the same monitor.
                synchronized (FeedAdManager.this) {
                    // A loaded ad is taken only while no full-page ad waits; otherwise it is
                    // logged as unplaced below.
                    if (slot.ad != null && nextAd == null) {
                        haveAd = true;
                        slot.ad.setTime(System.currentTimeMillis());
                        if (!slot.ad.isNative()) {
                            Point vsize = sizeProvider.getViewportSize();
                            // A viewport not yet measured (0 on either side) falls back to the
                            // whole screen for the asset choice.
                            if (vsize.x == 0 || vsize.y == 0) {
                                vsize.set(AgentInfoHolder.getScreenWidth(), AgentInfoHolder.getScreenHeight());
                            }
                            slot.asset = slot.ad.getBestAssetToDisplay(vsize.x, vsize.y, false);
                            assetToShow = slot.asset;
                            // Only full-page ads wait in nextAd; native ones go on to unseenAd
                            // below.
                            nextAd = slot;
                        }
                    }
                }
                log.info("[AD-RECEIVED] Got an Ad: ad type=" + slot.ad.ad_type + ", min_pages_before_shown=" + slot.ad.min_pages_before_shown);

                if (haveAd) {
                    // native ads are kept as the unseen ad until the user lands on them
                    if (slot.ad.isNative()) {
                        // Only one native ad may be unseen at a time; the callback hands it to the
                        // pager.
                        if (unseenAd == null) {
                            lastAd = slot.ad;
                            unseenAd = slot.ad;
                            getAdCallback(FeedAdManager.this).invoke(slot);
                        } else {
                            // we already have an unseen native ad, throwing this one away, emit unplaced impression
                            logImpression(slot.ad.getImpressionValue(), AdEvent2.UNPLACED, slot.ad.impression_tracking_urls, slot.ad, null);
                        }
                    } else {
                        getAdCallback(FeedAdManager.this).invoke(slot);
                    }
                } else {
                    if (slot.ad != null) {
                        logImpression(slot.ad.getImpressionValue(), AdEvent2.UNPLACED, slot.ad.impression_tracking_urls, slot.ad, null);
                    }
                }
                // Starts loading the chosen asset's image before the ad is placed.
                if (assetToShow != null) {
                    ImageLoader.with(FlipboardManager.getFlipboardManager().getAppContext()).load(assetToShow.url).preload();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors end here and are only logged, including the empty-answer error from
                // requestFlintAd.
                log.error("QUERY FAIL %s", e.getMessage());
            }
        };
    }

    /**
     * Converts the viewport with pxToDp after taking the action bar's height off the height; these
     * are the sizes sent with ad requests.
     */
    private Pair<Integer, Integer> getAdSizePixels() {
        Point vSize = sizeProvider.getViewportSize();

        Context ctx = FlipboardManager.getFlipboardManager().getAppContext();

        int actionBarHeight = FlipboardManager.getFlipboardManager().getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        int screenWidth = AgentInfoHolder.pxToDp(vSize.x, ctx);
        int screenHeight = AgentInfoHolder.pxToDp(vSize.y - actionBarHeight, ctx);
        return new Pair<>(screenWidth, screenHeight);
    }

    /**
     * Gathers brand-safety targeting from the pages where the next ad may go. The range comes from
     * getInsertionRange, called with size - 1 so the inclusive loop's last index stays inside the
     * list, and is widened one page to the left. Example: a range of (5, 8) reads groups 4 to 8.
     * Each group read gets isBrandSafetyOk set. With no range, every set stays empty and both
     * first-item values stay null.
     */
    private BrandSafetyTargetingKeys collectBrandSafety(List<Group> groupedItems) {
        Set<String> tags = new HashSet<>();
        Set<String> keywords = new HashSet<>();
        Set<String> adjacentTopics = new HashSet<>();
        Set<String> sourceURLs = new HashSet<>();
        String sourceUrl = null; // source URL of the first item
        Boolean isBrandSafetryOk = null;

        Pair<Integer, Integer> adInsertionRange = null;
        if (groupedItems != null && !groupedItems.isEmpty()) {
            adInsertionRange = getInsertionRange(groupedItems.size() - 1);
        }

        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " +
                (groupedItems != null ? groupedItems.size() : 0));

        if (canInsertAds(groupedItems) && adInsertionRange != null) {
            log.debug("Brand Safety Ad insertion range {" + adInsertionRange.first + " , " + adInsertionRange.second + "}");
            // widen the range by one page on the left
            int leftBound = adInsertionRange.first > 0 ? adInsertionRange.first - 1 : 0;
            int rightBound = adInsertionRange.second;
            for (int i = leftBound; i <= rightBound; i++) {
                Group group = groupedItems.get(i);
                group.isBrandSafetyOk = true;
                Iterator<FeedItem> items = group.getItems().iterator();
                while (items.hasNext()) {
                    FeedItem item = items.next();
                    tags.addAll(item.getBrandSafetyTags());
                    keywords.addAll(item.getBrandSafetyKeywords());
                    adjacentTopics.addAll(item.getBrandSafetyAdjacentTopics());
                    sourceURLs.add(item.getSourceURL());
                    // Only the first item read supplies the single source URL and the clean
                    // verdict. The verdict is true when that item's tags include b:clean, false
                    // otherwise, and stays null when it has no tags.
                    if (sourceUrl == null) {
                        sourceUrl = item.getSourceURL();
                        if (!item.getBrandSafetyTags().isEmpty()) {
                            isBrandSafetryOk = item.getBrandSafetyTags().contains("b:clean");
                        }
                    }
                    log.debug(">>> Brand Safety page index " + i + " item: " + item.getStrippedTitle());
                }
            }
        }

        // Null source URLs are dropped here; empty ones remain.
        BrandSafetyTargetingKeys brandSafetyData = new BrandSafetyTargetingKeys(
                tags,
                keywords,
                adjacentTopics,
                sourceURLs.stream()
                        .filter(new NonNullStringPredicate())
                        .collect(Collectors.toSet()),
                sourceUrl,
                isBrandSafetryOk
        );

        return brandSafetyData;
    }

    /**
     * Returns the source URLs of the items on the insertion range's pages plus the page before it,
     * in page order. Unlike collectBrandSafety it passes the full size, and subList's end is
     * exclusive: with 12 groups and a range of (9, 12), it reads groups 8 to 11. Null and empty
     * URLs are dropped; duplicates are kept.
     */
    private List<String> getNeighboringUrls(List<Group> groupedItems) {
        if (groupedItems == null || groupedItems.isEmpty()) {
            return Collections.emptyList();
        }

        Pair<Integer, Integer> adInsertionRange = getInsertionRange(groupedItems.size());

        if (adInsertionRange == null) {
            return Collections.emptyList();
        }

        int leftBound = adInsertionRange.first > 0 ? adInsertionRange.first - 1 : 0;
        int rightBound = groupedItems.size() < adInsertionRange.second ? groupedItems.size() : adInsertionRange.second;

        log.debug(String.format(
                "[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)",
                leftBound, rightBound, groupedItems.size()
        ));

        return groupedItems.subList(leftBound, rightBound).stream()
                .limit(rightBound - leftBound)
                .flatMap(new GroupItemStreamFunction())
                .map(new ItemSourceUrlFunction())
                .filter(new StringValidPredicate())
                .collect(Collectors.toList());
    }

    /**
     * Formats an asset as "name : text" for the message logged when open measurement fails.
     */
    private static String buildAssetLabel(NativeCustomFormatAd nativeCustomFormatAd, String assetKey) {
        return String.format("%s : %s", assetKey, nativeCustomFormatAd.getText(assetKey));
    }

    private void clearRequest() {
        adRequest = null;
    }

    private static Stream streamGroupItems(Group group) {
        return group.getItems().stream();
    }

    private static boolean isNonNull(String string) {
        return string != null;
    }

    /**
     * An ad together with what placing it needs: the asset chosen for the page size, the view or
     * view factory that shows it, brand-safety keys (while set, getNextAd blocks further ads), and
     * the backup ad that replaceWithFallback loads instead.
     */
    public static class AdSlot {

        public final Ad ad;
        public Ad.Asset asset;
        public View adView;
        public Floater<? extends View> adViewFactory;
        public BrandSafetyKeys brandSafetyKeys;
        public Ad backupAd;

        /**
         * Picks the asset again for a new window size.
         */
        public void updateAsset(int windowWidth, int windowHeight) {
            asset = ad.getBestAssetToDisplay(windowWidth, windowHeight, true);
        }

        public AdSlot(Ad ad) {
            this.ad = ad;
        }

        public AdSlot(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /** An ad slot made for one ad that is shown outside a section's pages (detail view). */
    public static class AdHolder extends AdSlot {
        public AdHolder(Ad ad) {
            super(ad);
        }
    }

    /**
     * Gives the pager's current viewport in pixels; a 0 width or height counts as not yet
     * measured.
     */
    public interface SizeProvider {
        Point getViewportSize();
    }

    /**
     * Every manager gets the same ad slot config with all five flags on; counters stay unset and
     * ads off until reset is called.
     */
    public static FeedAdManager create(String sectionId, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdSlot, Object> callback) {
        AdSlotConfig adParams = new AdSlotConfig(true, true, true, true, true);
        return new FeedAdManager(sectionId, adParams, sizeProvider, callback);
    }

    public static FeedAdManager createForSection(String sectionId, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdSlot, Object> callback) {
        return create(sectionId, sizeProvider, callback);
    }

    /**
     * Requests an ad from the ad SDK directly by sending NativeAdHelper a list with one
     * placeholder native ad of sub type dfp_redirect, instead of ads from Flint. It refuses,
     * reporting an exception, while a fetch is in flight or a native ad is still unseen. Work runs
     * on the io scheduler and results arrive on the main thread, and doFinally clears adRequest
     * however the request ends.
     */
    private synchronized void requestDfpAd(BrandSafetyTargetingKeys brandSafetyData, List<String> neighboringUrls) {
        if (adRequest != null || unseenAd != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            ex.printStackTrace();
            CrashlyticsLogger.logException(ex, null);
            return;
        }
        log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
        Section section = FlipboardManager.getFlipboardManager().getCurrentUser().getSectionById(sectionId);
        Pair<Integer, Integer> screenSize = getAdSizePixels();

        int screenWidth = screenSize.first;
        int screenHeight = screenSize.second;

        // this is a special request for Direct Ads served from DFP instead of Flint
        List<Ad> list = new ArrayList<>();
        Ad dfpRedirectAd = new Ad();
        dfpRedirectAd.ad_type = "native";
        dfpRedirectAd.sub_type = "dfp_redirect";
        FeedItem fakeItem = new FeedItem();
        fakeItem.setType("dfp-redirect");
        dfpRedirectAd.item = fakeItem;
        list.add(dfpRedirectAd);

        // pageCounter + 1 is the number of the ad being requested, so the first after reset is 1.
        adRequest = NativeAdHelper.loadNativeAds(list, screenWidth, screenHeight, false, true, false, adParams, neighboringUrls, section, pageCounter + 1, brandSafetyData)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doFinally(() -> this.clearRequest())
                .subscribeWith(createAdListener());
    }

    /**
     * Fetches the ad list from Flint for the section and page, carrying an ad event on the same
     * call. When an event type or impression value is given, both go with the current time;
     * otherwise all three go as null. Only an in-flight request blocks this call.
     * pagesShownSinceLastAd is sent only when positive and fallBack only as true; otherwise each
     * goes as null.
     */
    private synchronized void requestFlintAd(boolean fallBack, int pageIndex, String impressionValue, int pagesShownSinceLastAd, AdEvent2 clickType, List<String> imptUrl, BrandSafetyTargetingKeys brandSafetyData, List<String> neighboringUrls) {
        if (adRequest != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress");
            ex.printStackTrace();
            CrashlyticsLogger.logException(ex, null);
            return;
        }

        final long startTime = System.currentTimeMillis();

        log.info("[AD-REQUEST-START] Requesting ad from Flint...");

        Section section = FlipboardManager.getFlipboardManager().getCurrentUser().getSectionById(sectionId);
        String rootTopic = null;
        if (section == null) {
            rootTopic = null;
        } else {
            // Root topic is sent only for topic sections that aren't custom.
            if (section.isTopic()
                    && !section.isCustom()) {
                rootTopic = section.getMeta().getRootTopic();
            } else {
                rootTopic = null;
            }
        }

        boolean lynxEvent = clickType != null || impressionValue != null;
        Pair<Integer, Integer> screenSize = getAdSizePixels();

        final int screenWidth = screenSize.first;
        final int screenHeight = screenSize.second;

        AdHints adHints;
        if (section != null) {

            adHints = section.getMeta().getAdHints();
        } else {
            adHints = null;
        }

        AdUnit gamAdUnit = adHints != null ? adHints.getGamAdUnit() : null;
        boolean sendThirdParty = false;
        Map<String, Object> params = AdHelper.buildAdParams(false, false, pageCounter + 1, true, gamAdUnit, brandSafetyData, null, null);
        adRequest = ApiClientManager.fetchFlintObject(sectionId, pageIndex, lynxEvent ? impressionValue : null, (lynxEvent && clickType != null ? clickType.key : null), lynxEvent ? System.currentTimeMillis() : null, pagesShownSinceLastAd > 0 ? pagesShownSinceLastAd : null, rootTopic, fallBack ? fallBack : null, sendThirdParty, sendThirdParty, params, true, null)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(flintObject -> {
                    List<Ad> ads = flintObject.ads;
                    // An empty answer becomes an error, which reaches the listener's onError and
                    // is only logged.
                    if (ads == null || ads.isEmpty()) {
                        throw new RuntimeException("No ad key in result object:");
                    }
                })
                .flatMap(flintObject -> {
                    // Every returned ad gets its loading time since the request started. The first
                    // ad that isn't a dfp_redirect chooses the loader: loadFlintNativeAds when it
                    // carries flcpm, loadNativeAds otherwise.
                    Ad flintAd = null;
                    for (Ad onlineAd : flintObject.ads) {
                        if (flintAd == null && !"dfp_redirect".equals(onlineAd.sub_type)) {
                            flintAd = onlineAd;
                        }
                        onlineAd.loadingTime = System.currentTimeMillis() - startTime;
                    }
                    if (flintAd != null && flintAd.flcpm != null) {
                        return NativeAdHelper.loadFlintNativeAds(flintObject.ads, screenWidth, screenHeight, false, true, false, getAdParams(FeedAdManager.this), neighboringUrls, section, getPageCounter(FeedAdManager.this) + 1, brandSafetyData);
                    } else {
                        return NativeAdHelper.loadNativeAds(flintObject.ads, screenWidth, screenHeight, false, true, false, getAdParams(FeedAdManager.this), neighboringUrls, section, getPageCounter(FeedAdManager.this) + 1, brandSafetyData);
                    }
                })
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> FeedAdManager.this.adRequest = null)
                .subscribeWith(createAdListener());

        // The reported impression's tracking URLs fire right away, together with the request, not
        // after the fetch completes.
        if (clickType == AdEvent2.IMPRESSION && imptUrl != null && !imptUrl.isEmpty()) {
            fireTrackingUrls(imptUrl);
        }
    }

    public int getLastAdPage() {
        return lastAdPageIndex;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    // The names the section pager uses for the calls above and below.
    public int getLastAdIndex() {
        return getLastAdPage();
    }

    public int getMaxPageIndexSeen() {
        return getLastPageIndexShown();
    }

    public void sendLanding(int index, Ad ad, FlipboardActivity activity, List<Group> groupedItems, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> cb) {
        onPageLanded(index, ad, activity, groupedItems, cb);
    }

    public boolean hasFullPageAdToPlace() {
        return isNextAdReady();
    }

    public AdSlot getFullPageAdToPlace(int currentPageIndex, List<Group> groupedItems) {
        return getNextAd(currentPageIndex, groupedItems);
    }

    public void setPlacingFullPageAd(boolean placing) {
        setNextAdBlocked(placing);
    }

    public void discardAd(AdSlot slot, int currentPageIndex, List<Group> groupedItems) {
        replaceWithFallback(slot, currentPageIndex, groupedItems);
    }

    /** Stops ad work when the section goes away: the request in progress and the ad waiting to be placed. */
    public synchronized void cancel() {
        if (adRequest != null) {
            adRequest.dispose();
            adRequest = null;
        }
        // unseenAd and the page counters are left as they are; reset clears those.
        nextAd = null;
    }

    /**
     * Returns the manager to a fresh section. It discards a waiting or in-flight ad (nothing
     * happens before the first reset, while adsEnabled is still false), sets all counters back to
     * their start values and recomputes adsEnabled. When the config disables the render-rate flip
     * before the first ad, the first ad is requested here as a fallback request for page 0,
     * instead of on the first landed page.
     */
    public void reset(List<Group> groupedItems) {
        discardPendingAd();
        log.debug("Reinit ad manager");
        nextAd = null;
        unseenAd = null;
        pendingFetch = false;
        pagesSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        lastAdPageIndex = -1;
        adRequest = null;
        currentPageIndex = -1;
        pageCounter = 0;
        slots = new AdSlotStore();

        adsEnabled = FlipboardManager.getFlipboardManager().getPreferences().getBoolean("pref_key_enable_ads", true);
        // Held in the static field, so the accessibility state is read once per process, not on
        // each reset.
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.getFlipboardManager().getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }

        adsEnabled = adsEnabled && !touchExplorationEnabled;

        if (adsEnabled && ConfigHolder.get().getDisableRenderRateFlipBeforeFirstAd()) {
            // request the first ad right away
            requestAd(true, 0, null,0, null, groupedItems);
        }
    }

    /**
     * Called for each page the user lands on, with the ad shown there if any. It reports ads
     * jumped over as skipped, counts forward content pages, and decides whether to fetch the next
     * ad now, later (pendingFetch) or not at all. The landed ad's impression goes out with that
     * fetch or on its own. Example threshold: pacing 7 and ad-prep 3 give minPagesShownToFetchAd =
     * 4, while ad-prep -1 gives 0, a fetch at once.
     */
    public void onPageLanded(int index, Ad ad, FlipboardActivity activity, List<Group> groupedItems, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> cb) {
        if (!adsEnabled) {
            return;
        }

        boolean fetchNextAd = false;
        int minPagesShownToFetchAd = 0;
        int pagesSinceLastAdOverride = -1;

        // slots between the previous and the current page were skipped
        for (AdSlot slot : slots.getSlotsBetween(currentPageIndex, index)) {
            // Every slot strictly between the previous page and this one, in either direction,
            // counts as passed: it may move lastAdPageIndex, is logged as skipped and advances
            // pageCounter.
            updateLastAdPage(slot.ad, index, cb);
            logImpression(slot.ad.getImpressionValue(), AdEvent2.SKIPPED, slot.ad.impression_tracking_urls, slot.ad, null);
            pageCounter++;
        }

        // The landed ad counts only when a callback is given.
        if (cb != null && ad != null) {
            updateLastAdPage(ad, index, cb);
            pageCounter++;
        }

        int adPacing = computePacing();
        int newAdPrepFlipping = AdHelper.getAdPrepFlipping();

        if (newAdPrepFlipping == -1) {
            minPagesShownToFetchAd = 0;
        } else {
            // The clamp keeps the threshold within 0 to pacing: with pacing 7, ad-prep 10 gives 0
            // and ad-prep 0 gives 7.
            minPagesShownToFetchAd = StringUtils.clamp(adPacing - newAdPrepFlipping, 0, adPacing);
        }
        synchronized (this) {
            currentPageIndex = index;

            if (ad != null) {
                if (ad == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", ad);
                }
                // True when the last ad lies beyond every page counted so far (or nothing was
                // counted yet), so this is the first landing on it.
                boolean landedOnLastAd = lastAd != null && (lastPageIndexShown == -1 || lastPageIndexShown < lastAd.getPage());
                // Landing on the last ad starts counting toward the next one, but only when
                // nothing is waiting, in flight, unseen or already pending.
                if (nextAd == null && adRequest == null && landedOnLastAd && unseenAd == null && !pendingFetch) {
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", index, minPagesShownToFetchAd);

                    if (minPagesShownToFetchAd == 0) {
                        fetchNextAd = true;
                    } else {
                        pendingFetch = true;
                    }
                    pagesSinceLastAd = 0;
                    // Counting restarts from the ad's own page, so only pages after it add to
                    // pagesSinceLastAd.
                    lastPageIndexShown = index;
                }
            } else {
                // Only moving past the highest counted page adds a page; flipping back and forth
                // adds none.
                if (lastPageIndexShown < 0 || index > lastPageIndexShown) {
                    pagesSinceLastAd++;
                    lastPageIndexShown = index;
                }
                if (nextAd == null && adRequest == null && unseenAd == null) {
                    // Before any ad exists, the first content page triggers a fetch, unless reset
                    // already requested one.
                    if (lastAd == null && !ConfigHolder.get().getDisableRenderRateFlipBeforeFirstAd()) {
                        log.info("landed on first flip");
                        fetchNextAd = true;
                    } else if (pendingFetch) {
                        if (pagesSinceLastAd >= minPagesShownToFetchAd) {
                            fetchNextAd = true;
                        }
                    } else if (lastAd != null && index >= lastAd.getPage()) {
                        // The user reached or passed the last ad's page without the landing branch
                        // above counting it. Counting restarts at 1, and the request reports 0
                        // pages since the last ad. A threshold of 4 makes the fetch pending; 0 or
                        // 1 fetches now.
                        log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", index, minPagesShownToFetchAd);
                        pagesSinceLastAd = 1;
                        lastPageIndexShown = index;
                        if (minPagesShownToFetchAd > 1) {
                            pendingFetch = true;
                            pagesSinceLastAdOverride = 0;
                        } else {
                            pagesSinceLastAdOverride = 0;
                            fetchNextAd = true;
                        }
                    }
                }
            }

            // While paused, no fetch goes out from this landing.
            fetchNextAd = fetchNextAd && !adRequestsPaused && canInsertAds(groupedItems); // don't repeat a request if its paused
        }

        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, unseenNativeAd=%s nextAdToPlace=%s",
                index, ad != null, fetchNextAd, pendingFetch, pagesSinceLastAd, lastPageIndexShown, groupedItems != null ? groupedItems.size() : 0, unseenAd != null ? "true" : "false", nextAd != null ? nextAd.ad : null);

        boolean showImpression = true;
        AdEvent2 impressionEvent = AdEvent2.IMPRESSION;
        // VAST, MRAID, MRAID-x and GAM custom-template ads have no impression logged or sent by
        // this method.
        if (
                (ad != null && ad.item != null) && (
                        ad.item.getVAST() != null ||
                                ad.item.isMraidAd() ||
                                ad.item.isMraidAdx() || ad.item.getDfpNativeCustomTemplateAd() != null
                )
        ) {
            showImpression = false;
        }

        if (fetchNextAd) {
            pendingFetch = false;
            // The 0 override set after passing the last ad takes precedence over the counter.
            int pagesShownSinceLastAd = pagesSinceLastAdOverride < 0 ? pagesSinceLastAd : pagesSinceLastAdOverride;
            // On the Flint path, requestAd sends the landed ad's impression with the fetch and
            // marks it logged; the Firebase see_ad event goes out here.
            if (ad != null && showImpression) {
                requestAd(false, index, ad, pagesShownSinceLastAd, impressionEvent, groupedItems);
                logAdEvent(ad, impressionEvent);
            } else {
                requestAd(false, index, null, pagesShownSinceLastAd, impressionEvent, groupedItems);
            }
            // Debug toast behind pref_key_enable_ad_fetch_toast, shown on the main thread.
            if (FlipboardManager.getFlipboardManager().getPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                FlipboardManager.getFlipboardManager().runOnMainThread(() -> showFetchToast(activity, newAdPrepFlipping, adPacing));
            }
        } else if (ad != null && showImpression) {
            // No fetch this time, so the impression is logged on its own.
            logImpression(ad.getImpressionValue(), impressionEvent, ad.impression_tracking_urls, ad, null);
        }
    }

    private void showFetchToast(FlipboardActivity activity, int adPrep, int adPacing) {
        AndroidUtils.showShortToast(activity, "Fetching next ad after " + pagesSinceLastAd + " pages since last ad, " + "Ad Prep=" + adPrep + " Ad Pacing=" + adPacing);
    }

    /**
     * A loaded full-page ad waiting to be placed; only the ad listener sets it, and others only
     * clear it.
     */
    volatile AdSlot nextAd;

    /**
     * Hands the waiting full-page ad to the pager for the page after the furthest one seen, once
     * pacing allows. Example: current page 10 and lastPageIndexShown 12 place it at 13, if the
     * ad's page is 13 or less and pagesSinceLastAd reaches its min_pages_before_shown. An expired
     * ad is dropped and a new one is requested, reporting the old one as unplaced. An ad not yet
     * due stays waiting, and null is returned.
     */
    public synchronized AdSlot getNextAd(int currentPageIndex, List<Group> groupedItems) {
        if (!adsEnabled || nextAdBlocked) {
            return null;
        }

        log.debug("next ad %s, currentPageIndex=%s", nextAd != null, currentPageIndex);

        if (isNextAdReady()) {
            AdSlot slot = nextAd;
            Ad ad = slot != null ? slot.ad : null;
            int pageIndexToPlaceAdIn = Math.max(currentPageIndex, lastPageIndexShown) + 1;
            if (slot != null) {
                long now = System.currentTimeMillis();
                if (ad.isExpired(now)) {
                    nextAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
                } else if (pagesSinceLastAd >= ad.min_pages_before_shown &&
                        ad.getPage() <= pageIndexToPlaceAdIn
                ) {
                    log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s", pageIndexToPlaceAdIn, lastPageIndexShown, pagesSinceLastAd);
                    // The ad's page becomes the page it is placed on; markAdPlaced and the slot
                    // store read it.
                    ad.setPage(pageIndexToPlaceAdIn);

                    if (slot.brandSafetyKeys != null) {
                        // brand safety keys pending: hand out no further ads
                        setNextAdBlocked(true);
                    } else {
                        // Without pending brand-safety keys, the slot is stored at once and
                        // becomes the last ad; with them it stays in nextAd.
                        nextAd = null;
                        lastAd = ad;
                        slots.addSlot(pageIndexToPlaceAdIn, slot);
                    }
                    return slot;
                } else {
                    ad = null;
                }
            }

            if (ad != null) {
                log.debug("No unplaced ad, trying to get a new one");
                requestAd(false, currentPageIndex, ad, pagesSinceLastAd, AdEvent2.UNPLACED, groupedItems);
            }
        }
        return null;
    }

    public synchronized void setNextAdBlocked(boolean isBlocked) {
        nextAdBlocked = isBlocked;
    }

    /** The user dismissed this feed's persistent video ad: it is forgotten and no further ad is placed in this feed. */
    public synchronized void dismissAd() {
        unseenAd = null;
        nextAdBlocked = true;
    }

    /** Whether the ad metrics of this feed carry brand-safety data. */
    public boolean isBrandSafetyEnabled() {
        return AdHelper.INSTANCE.shouldAddBrandSafety(FlipboardManager.getFlipboardManager().isBoxerBuild());
    }

    /** The playback quartiles (start, 25, 50, 75, 100 %) of a video ad, none fired yet. */
    public boolean[] createQuartileMetrics(Ad ad) {
        return new boolean[5];
    }

    /**
     * True when a waiting ad has expired (so getNextAd can drop and replace it) or its page
     * minimum is reached; always false while ads are off.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }

        AdSlot slot = nextAd;
        if (slot != null) {
            long now = System.currentTimeMillis();
            return slot.ad.isExpired(now) || pagesSinceLastAd >= slot.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Takes the slot out of nextAd, makes it the last ad and stores it under the page already set
     * on its ad.
     */
    public void markAdPlaced(AdSlot slot) {
        nextAd = null;
        lastAd = slot.ad;
        slots.addSlot(lastAd.getPage(), slot);
    }

    @SuppressLint("CheckResult")
    public void replaceWithFallback(AdSlot slot, int currentPageIndex, List<Group> groupedItems) {
        unseenAd = null;
        nextAd = null;

        if (slot.backupAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            slot.backupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> list = new ArrayList<>();
            list.add(slot.backupAd);
            NativeAdHelper.loadNativeAds(list, 0, 0, false, true, false, adParams, Collections.emptyList(), null, pageCounter + 1, null)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(createAdListener());
        } else {
            log.debug("> Replacing it with a no-ad");
            List<Ad> list = new ArrayList<>();
            Ad ad = slot.ad;
            ad.ad_type = "no-ad";
            ad.item = null;
            ad.impressionReason = "brand_safety_dropped";
            list.add(ad);
            NativeAdHelper.loadNativeAds(list, 0, 0, false, true, false, adParams, Collections.emptyList(), null, pageCounter + 1, null)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(createAdListener());
        }
    }

    /**
     * Discards the ad waiting to be placed, or cancels the request in progress
     */
    public void discardPendingAd() {
        if (!adsEnabled) {
            return;
        }
        AdSlot slot = null;
        boolean discardInProgressAd = false;
        synchronized (this) {
            // A waiting ad takes precedence over an in-flight request; each call discards only one
            // of the two.
            if (nextAd != null) {
                slot = nextAd;
                nextAd = null;
            } else if (adRequest != null) {
                adRequest.dispose();
                discardInProgressAd = true;
            }
        }
        if (slot != null) {
            log.debug("logging an 'unplaced' impression for unplaced ad");
            logImpression(slot.ad.getImpressionValue(), AdEvent2.UNPLACED, slot.ad.impression_tracking_urls, slot.ad, null);
        } else if (discardInProgressAd) {
            log.info("discarding in progress ad");
            // With no ad passed, requestAd drops the event type on the Flint path, so this becomes
            // a plain request at page -1 with empty brand-safety data.
            requestAd(false, -1, null, pagesSinceLastAd, AdEvent2.UNPLACED, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    /**
     * Slots by page, keyed so that both kinds can share a page and be found by range. Example:
     * page 5 gives key 9 for a slot without an asset and key 10 for one with an asset.
     */
    static class AdSlotStore {
        // odd keys: slots without an asset
        // even keys: slots with an asset
        private TreeMap<Integer, AdSlot> slots = new TreeMap<>();

        /**
         * Both ends are exclusive on the doubled keys, whichever way the user moved. Between pages
         * 3 and 6, keys 7 to 11 match: slots with an asset on pages 4 and 5, and asset-less slots
         * on pages 4, 5 and 6. The result is a live view of the map.
         */
        public Collection<AdSlot> getSlotsBetween(int firstIndex, int lastIndex) {
            NavigableMap<Integer, AdSlot> map;
            if (lastIndex > firstIndex) {
                map = slots.subMap(2 * firstIndex, false, 2 * lastIndex, false);
            } else {
                map = slots.subMap(2 * lastIndex, false, 2 * firstIndex, false);
            }
            return map.values();
        }

        public void addSlot(int page, AdSlot slot) {
            if (slot.asset == null) {
                // A slot without an asset on page 0 gets key -1.
                slots.put(page * 2 - 1, slot);
            } else {
                slots.put(page * 2, slot);
            }
        }
    }

    /**
     * Opens an ad's click URL according to its kind. With deeplink clicks, or for a market: URL,
     * the system handles it. flipboard: URLs open a section, offer to follow one, or go to the
     * app's URL handler with the ad item as fallback. Other URLs open as the ad item only when
     * OkHttp parses them as http or https. A null URL, or one that fits no case, does nothing.
     */
    public static void openAdLink(final FlipboardActivity activity, final Section section, final Ad ad, String urlstring) {
        if (urlstring != null) {
            HttpUrl url = HttpUrl.parse(urlstring);

            if ((ad.deeplink_clicks != null && !ad.deeplink_clicks.isEmpty()) || urlstring.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring));
                intent.putExtra("flipboard_nav_from", "advertisement");
                activity.startActivity(intent);
            } else if (urlstring.startsWith("flipboard:")) {
                final Uri uri = Uri.parse(urlstring);
                final String authorSectionId = uri.getLastPathSegment();
                // showSection and addsection need a last path segment, the section id; without
                // one, nothing happens.
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(authorSectionId)) {
                        String title = uri.getQueryParameter("title");
                        String image = uri.getQueryParameter("imageURL");
                        String referringSource = uri.getQueryParameter("referrer");
                        // A missing or empty referrer falls back to "advertisement".
                        if (TextUtils.isEmpty(referringSource)) {
                            referringSource = "advertisement";
                        }
                        SectionLauncher sl = SectionLauncher.fromSectionIdWithReferrer(authorSectionId, null, title, "flipboard", image, ad, section);
                        sl.start(activity, referringSource);
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(authorSectionId)) {
                        AlertDialogFragment f = new AlertDialogFragment();
                        f.setTitle(activity.getString(R.string.add_section_title));
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            f.setMessage(activity.getString(R.string.add_section_msg));
                        } else {
                            f.setMessage(StringFormatter.format(activity.getString(R.string.add_section_msg_format), title));
                        }
                        f.setPositiveButton(R.string.social_button_follow);
                        f.setNegativeButton(R.string.cancel_button);
                        f.setCallback(new DialogCallback() {
                            @Override
                            public void onConfirm(androidx.fragment.app.DialogFragment fragment) {
                                // The section is followed only if the user confirms.
                                FlipboardUrlHandler.addSectionFromUri(activity, uri);
                            }
                        });
                        f.show(activity, "ad_follow_section");
                    }

                } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                    IntentLauncher.openAdItem(activity, urlstring, ad, section);
                }
            } else if (url != null) {
                // The URL as parsed and normalized by OkHttp is opened, not the raw string.
                String urlString = url.toString();
                IntentLauncher.openAdItem(activity, urlString, ad, section);
            }
        }
    }

    private boolean canInsertAds(List<Group> groupedItems) {
        Pair<Integer, Integer> adInsertionRange = null;
        if (groupedItems != null && !groupedItems.isEmpty()) {
            adInsertionRange = getInsertionRange(groupedItems.size());
        }

        return adInsertionRange == null || groupedItems != null;
    }

    /**
     * Requests each URL in list order through the IoHelper for the current user; null and empty
     * entries are skipped.
     */
    public static void fireTrackingUrls(List<String> trackingUrls) {
        int count = trackingUrls.size();
        for (int i = 0; i < count; i++) {
            String url = trackingUrls.get(i);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            FlipboardManager.getFlipboardManager().getIoHelper().fetchUrl(FlipboardManager.getFlipboardManager().getCurrentUser(), url);
        }
    }

    /**
     * The GAM ad records its own click on the UI thread; the click is then logged like any other
     * ad's.
     */
    public static void performAdClick(List<String> clickTrackingUrls, Ad ad, final NativeCustomFormatAd nativeCustomFormatAd, final String assetName) {
        if (nativeCustomFormatAd != null) {
            AgentInfoHolder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nativeCustomFormatAd.performClick(assetName);
                }
            });
        }

        logAdClick(clickTrackingUrls, ad);
    }

    /**
     * Moves lastAdPageIndex only when the page is at least two past it, and then tells the
     * callback. Full-page ads use their own page rather than the landed index. Example with
     * lastAdPageIndex 4: index 5 changes nothing, while index 6 calls back and stores 6, or 5 for
     * a no-ad.
     */
    private void updateLastAdPage(Ad ad, int index, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> cb) {
        if (!ad.isNative()) {
            index = ad.getPage();
        }
        if (index > FeedAdManager.this.lastAdPageIndex + 1) {
            if (cb != null) {
                cb.invoke(ad);
            }
            FeedAdManager.this.lastAdPageIndex = ad.isNoAd() ? index - 1 : index;
        }
    }

    /**
     * Maps the event to its Firebase event name, with the ad type as content_type.
     */
    private static void logAdEvent(Ad ad, AdEvent2 clickType) {
        String eventName = null;
        switch (clickType) {
            case IMPRESSION:
                eventName = "see_ad";
                break;
            case SKIPPED:
                eventName = "skipped_ad";
                break;
            case UNPLACED:
                eventName = "unplaced_ad";
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);

        FlipboardManager.getFlipboardManager().getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Reports a click in order: usage event, click tracking URLs, adRegistry when the ad is known,
     * and Firebase click_ad.
     */
    public static void logAdClick(List<String> clickTrackingUrls, Ad ad) {
        log.info("logging ad click");

        UsageEventFactory.adClicked(ad);

        if (clickTrackingUrls != null && !clickTrackingUrls.isEmpty()) {
            fireTrackingUrls(clickTrackingUrls);
        }

        if (ad != null) {
            adRegistry.push(ad);
        }

        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getFlipboardManager().getFirebaseAnalytics().logEvent("click_ad", bundle);
    }

    public static void trackClicks(List<String> clickTrackingUrls, Ad ad) {
        logAdClick(clickTrackingUrls, ad);
    }

    /** Records a tap on an ad's content: it joins the stream of ads with activity. */
    public static void recordAd(Ad ad) {
        adRegistry.push(ad);
    }

    /**
     * Logs an event (such as the impression) of an ad shown outside the section pages, then starts
     * the ad's measurement session when it has one.
     */
    public void sendAdEvent(Ad ad, List<String> trackingUrls, AdEvent2 eventType, app.ads.AdSession measurementSession, View adView) {
        logImpression(ad.impressionValue, eventType, trackingUrls, ad, adView);
        if (measurementSession != null) {
            measurementSession.start();
        }
    }

    /**
     * Logs an ad event at most once per ad, guarded by impressionLogged. For a GAM custom-template
     * impression, the SDK records it on the main thread, and open measurement starts once per ad
     * when both the measurement and adView exist. With an impression value, the usage event and
     * impressionBus follow, and tracking URLs fire only for IMPRESSION. With neither, nothing is
     * logged and the flag stays clear.
     */
    public static void logImpression(String impressionId, final AdEvent2 clickType, List<String> impressionTrackingUrls, Ad ad, View adView) {
        if (ad.impressionLogged) {
            return;
        }
        if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && clickType == AdEvent2.IMPRESSION) {
            ad.impressionLogged = true;
            FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final NativeCustomFormatAd nativeCustomFormatAd = ad.item.getDfpNativeCustomTemplateAd();
                    nativeCustomFormatAd.recordImpression();
                }
            });


            if (!ad.gamOmStarted) {
                ad.gamOmStarted = true;
                NativeCustomFormatAd nativeCustomFormatAd = ad.item.getDfpNativeCustomTemplateAd();

                NativeCustomFormatAd.DisplayOpenMeasurement displayOpenMeasurement = null;
                // Open measurement is left out for one custom format id; for the others, a failure
                // to obtain it is reported with the ad's asset names and texts.
                if (nativeCustomFormatAd != null && !"11863818".equals(nativeCustomFormatAd.getCustomFormatId())) {
                    try {
                        displayOpenMeasurement = nativeCustomFormatAd.getDisplayOpenMeasurement();
                    } catch (Exception ex) {
                        String message = String.format(
                                "%s - %s",
                                nativeCustomFormatAd.getAvailableAssetNames().stream()
                                        .map(new CustomFormatAdFunction(nativeCustomFormatAd))
                                        .collect(Collectors.joining("-")),
                                nativeCustomFormatAd.getCustomFormatId()
                        );

                        CrashlyticsLogger.logException(ex, message);
                    }


                    if (displayOpenMeasurement != null && adView != null) {
                        displayOpenMeasurement.setView(adView);
                        displayOpenMeasurement.start();
                    }
                }
            }
        }
        if (impressionId != null) {
            ad.impressionLogged = true;
            UsageEventFactory.adImpression(ad, impressionId, clickType, adView != null ? adView.getContext() : FlipboardManager.getFlipboardManager().getAppContext());
            impressionBus.post(ad);

            if (clickType == AdEvent2.IMPRESSION && impressionTrackingUrls != null && !impressionTrackingUrls.isEmpty()) {
                fireTrackingUrls(impressionTrackingUrls);
            }
        }
        // Firebase receives the event only when a path above marked the ad logged.
        if (ad.impressionLogged) {
            logAdEvent(ad, clickType);
        }

    }

    /**
     * Sends a metric to Flint in the background, and errors are only logged; an empty or null
     * metric value sends nothing. first is sent as 1, 0 or null, and with storeInRegistry the ad
     * also joins adRegistry.
     */
    private static void sendAdMetric(String metricValue, long timestamp, long duration, Integer count, Ad ad, boolean storeInRegistry, Integer page, Boolean first, boolean showOverlay) {
        if (!TextUtils.isEmpty(metricValue)) {
            log.info("logging ad metric: " + metricValue);

            ApiClientManager.fetchFlintMetric(metricValue, duration, timestamp, count, page, first != null ? first ? 1 : 0 : null, showOverlay)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new ObserverAdapter<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });

            if (storeInRegistry && ad != null) {
                adRegistry.push(ad);
            }
        }
    }

    /**
     * The timestamp argument is sent as the duration, with the current time as the timestamp;
     * showInteractionOverlay decides whether the ad joins adRegistry.
     */
    @SuppressWarnings("SameParameterValue")
    public static void logTimedAdMetric(String metricValue, long timestamp, Ad ad, boolean showInteractionOverlay, Boolean fallback, boolean showOverlay) {
        sendAdMetric(metricValue, System.currentTimeMillis(), timestamp, null, ad, showInteractionOverlay, null, fallback, showOverlay);
    }

    /**
     * Sends a duration of 0 with the current time.
     */
    @SuppressWarnings("SameParameterValue")
    public static void logAdMetricUntimed(String metricValue, Ad ad, boolean showInteractionOverlay, Boolean fallback, boolean showOverlay) {
        sendAdMetric(metricValue, System.currentTimeMillis(), 0L, null, ad, showInteractionOverlay, null, fallback, showOverlay);
    }

    @SuppressWarnings("SameParameterValue")
    public static void logAdMetricFlag(String metricValue, Ad ad, boolean showInteractionOverlay, boolean showOverlay) {
        logAdMetricUntimed(metricValue, ad, showInteractionOverlay, null, showOverlay);
    }

    /**
     * Sends the count and page without an ad; here too, the timestamp argument becomes the
     * duration.
     */
    public static void logAdMetricWithCount(String metricValue, long timestamp, Integer count, Integer page, boolean showOverlay) {
        sendAdMetric(metricValue, System.currentTimeMillis(), timestamp, count, null, false, page, null, showOverlay);
    }

    /**
     * The common start of every fetch: gathers brand safety and neighbouring URLs from
     * groupedItems, then asks DFP directly (on non-tablets with pref_key_enable_dfp_direct_request
     * on) or Flint. For Flint, the given ad's impression goes along only if not logged yet, and is
     * marked logged here so logImpression won't send it again; otherwise the event type is dropped
     * too.
     */
    private synchronized void requestAd(boolean fallBack, int pageIndex, Ad ad, int pagesShownSinceLastAd, AdEvent2 clickType, List<Group> groupedItems) {
        BrandSafetyTargetingKeys brandSafetyData = collectBrandSafety(groupedItems);

        log.debug("Brand Safety Tags " + brandSafetyData.getTags().toString() +
                " Keywords:" + brandSafetyData.getKeywords().toString() +
                " Adjacent topics:" + brandSafetyData.getAdjacentTopics().toString()
        );

        List<String> neighboringUrls = getNeighboringUrls(groupedItems);

        log.debug("[Neighboring URLs] " + neighboringUrls);

        boolean useDfpFetch = FlipboardManager.getFlipboardManager().getPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);
        if (FlipboardManager.getFlipboardManager().isNotTablet() && useDfpFetch) {
            requestDfpAd(brandSafetyData, neighboringUrls);
        } else {
            String impressionId = null;
            List<String> impressionUrls = null;
            if (ad != null && !ad.impressionLogged) {
                impressionId = ad.getImpressionValue();
                impressionUrls = ad.impression_tracking_urls;
                ad.impressionLogged = true;
            } else {
                clickType = null;
            }
            requestFlintAd(fallBack, pageIndex, impressionId, pagesShownSinceLastAd, clickType, impressionUrls, brandSafetyData, neighboringUrls);
        }
    }

    /**
     * Returns the pages the next ad could land on as (start, limit), or null when brand safety is
     * off or the range is empty. Example with pacing 7 and maxRange 3: lastAdPageIndex 2 and
     * lastPageIndexShown 5 give start max(9, 5) + 1 = 10 and limit 12. With 20 groups that is (10,
     * 12); with 11 groups, (10, 11); with 8 groups the start falls to 8 - 3 = 5 and the limit to
     * 8, giving (5, 8). After reset, the start is 7.
     */
    private Pair<Integer, Integer> getInsertionRange(int groupedItemsSize) {
        if (!AdHelper.INSTANCE.shouldAddBrandSafety(false)) {
            return null;
        }

        int maxRange = AdHelper.getAdInsertionRangeFlipping();
        // first page after the last ad plus pacing, or after the last page shown
        int leftBound = Math.max(lastAdPageIndex + computePacing(), lastPageIndexShown) + 1;
        int rightBound = leftBound + maxRange - 1;

        // keep the range within the grouped items
        if (leftBound > groupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
            leftBound = Math.max(groupedItemsSize - maxRange, 0);
        }
        if (rightBound > groupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
            rightBound = groupedItemsSize;
        }
        return rightBound - leftBound > 0 ? new Pair<>(leftBound, rightBound) : null /*invalid range */;
    }

    /**
     * Package-level entry points to the private helpers, used by the stream steps in
     * AdStreamFunctions.
     */
    public static boolean hasValue(String string) {
        return isNonNull(string);
    }

    public static Stream groupItemStream(Group group) {
        return streamGroupItems(group);
    }

    public static String formatAssetText(NativeCustomFormatAd ad, String assetName) {
        return buildAssetLabel(ad, assetName);
    }
}
