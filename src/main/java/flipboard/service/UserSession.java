/*
 * Holds one user's followed sections, linked accounts, magazines and synced state, keeps them in
 * the local database and reconciles them with the server. Local edits go through applyChange,
 * which runs a StateChange under lock, builds pendingState from the followed sections and has
 * scheduleSync start a delayed upload through putUserStateRemote. Downward syncs (syncDown,
 * refreshUserInfo) feed mergeServerState, which sets applyingServerState so that its own section
 * removals and insertions do not queue another upload. lock guards pendingState, syncTimer and
 * syncNeeded, and almost every change is announced on the static sectionEvents bus with this
 * session attached. The long alias list near the end only forwards to the methods above under
 * other names.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.ads2.Analytics;
import app.ads2.Callback;
import app.ads2.ErrorLogger;
import app.ads2.SignInManager;
import app.ads2.SnackbarHelper;

import toolbox.SessionCallback;
import toolbox.StatefulSession;
import app.util.StringFormatter;
import app.util.ViewRecycler;

import ads.BoardActions;

import kotlin.jvm.functions.Function1;

import com.flipboard.data.models.ValidSectionLink;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.core.R;
import flipboard.io.FavoritesManager;
import flipboard.io.SectionCache;

import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import serialization.BinaryDecoder;

import java.util.concurrent.ConcurrentHashMap;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Response;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import notification.NotificationsRepository;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import push.FcmRegistrar;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import okhttp3.ResponseBody;

import rx.ConflatedState;
import rx.DisposableObserver;
import events.EventBus;

import com.google.gson.reflect.TypeToken;

public class UserSession extends StatefulSession<UserSession, UserSession.SyncStatus, Object> {
    public static final FlipLog log = FlipLog.getLog("service");
    /**
     * One static bus shared by every session; each event posted here carries the session it
     * concerns, so listeners must check which session sent it.
     */
    public static final ConflatedState<UserScoped> sectionEvents = new ConflatedState<>();
    /** The same events; following or unfollowing a section posts a FollowingChangedEvent (SectionRequest). */
    public static final ConflatedState<UserScoped> followingBus = sectionEvents;

    /**
     * This accessor, getSectionEvents and followingBus all hand out the same static instance, so a
     * listener on any of them sees every post.
     */
    public static ConflatedState<UserScoped> sectionEvents() {
        return sectionEvents;
    }

    public static ConflatedState<UserScoped> getSectionEvents() {
        return sectionEvents;
    }

    /**
     * Posts straight onto the shared static bus; it does not check which session the event names.
     */
    public static void post(UserScoped event) {
        sectionEvents.post(event);
    }
    /**
     * Taken once when the session is built; the methods below use this field and fresh
     * getFlipboardManager() calls interchangeably.
     */
    final FlipboardManager app = FlipboardManager.getFlipboardManager();
    public String userId;
    /**
     * Pool of reusable MutedAuthor probe objects that isItemMuted borrows and returns, so a feed
     * check does not allocate a new object for each item.
     */
    private ViewRecycler<Class> classPool = new ViewRecycler<>(1, 3);
    /**
     * When true, applyChangeWithDelay skips its check for local-only or uid-less sessions and
     * builds pendingState anyway; the other early exits still apply.
     */
    public boolean autoSyncEnabled = false;
    /**
     * True only while mergeServerState runs; applyChangeWithDelay then returns before building
     * pendingState, so sections applied from the server are not uploaded again.
     */
    private boolean applyingServerState;
    /**
     * Last value given to updateSyncStatus; syncDownWithCallback reads SYNC_STARTED from it to
     * refuse a second concurrent down sync.
     */
    private SyncStatus syncStatus;
    public final ConflatedState<SyncStatus> syncStatusListeners = new ConflatedState<>();
    /**
     * Followed sections in display order, with cover stories at index 0. The copy-on-write list
     * lets loops run over a snapshot while other threads add or remove, and sortSections replaces
     * the whole list object.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections created to be viewed but not followed; findSection searches them, but
     * applyChangeWithDelay never puts them in the uploaded state.
     */
    private final List<Section> hiddenSections = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Account.getAccountId(); syncServices compares these keys with "service:userid"
     * strings built from the server's service list.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);
    /**
     * Last state loaded from the database or confirmed by the server; pendingState is the state
     * that applyChangeWithDelay built and that waits to be uploaded, and it is cleared when the
     * sync timer fires.
     */
    UserState userState;
    public UserState pendingState;
    /**
     * Monitor for pendingState, syncTimer and syncNeeded; applyChangeWithDelay, scheduleSync and
     * putUserStateRemote all take it before touching them.
     */
    final Object lock = new Object();
    /**
     * Only the newest scheduled upload task; scheduleSync cancels the older one and the task
     * checks it is still this field before sending.
     */
    TimerTask syncTimer;
    /**
     * syncNeeded is the time in milliseconds of the last change not yet uploaded, or 0 when none;
     * lastRefresh is the time of the last cover stories refresh. The database holds both in
     * seconds.
     */
    long syncNeeded, lastRefresh;
    /**
     * Number of magazine requests still running; fetchMagazines sets it from 0 to 2 and each of
     * its two responses lowers it by one.
     */
    AtomicInteger magazineFetchCount = new AtomicInteger();
    /**
     * Null means not loaded yet; getMagazines and findMagazineTarget start a fetch when they find
     * it null.
     */
    List<Magazine> magazines;
    List<Magazine> contributorMagazines;
    /**
     * Time of the last refreshUserInfo request, used by shouldRefreshUserInfo to space requests at
     * least two minutes apart.
     */
    private long lastUserInfoFetch;
    private SharedPreferences prefs = FlipboardManager.getFlipboardManager().getPreferences();

    public boolean apEnabled;
    public boolean apEligible;

    public boolean privateProfile;
    /**
     * Always kept at index 0 of sections; removeSection refuses to remove it and
     * applyChangeWithDelay leaves it out of the uploaded state.
     */
    Section coverStories;

    public final EventBus<ItemFeedback, FeedbackReason> itemFeedbackBus = new EventBus<>();
    public final EventBus<HideEvent, HideEvent.HideEventType> hideEventBus = new EventBus<>();

    /**
     * Cached result of getRecommendedBoards; only results that pass isValid are kept, and
     * resetRecommendedBoards clears it.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * Written by refreshNotificationCount and setUnreadNotificationCount; both post UserRequest2
     * so badges can redraw.
     */
    public int unreadNotificationCount;

    /**
     * Callbacks that are run once, when the next sync down succeeds or fails.
     */
    private final ArrayList<SessionCallback<UserSession, SyncStatus, Object>> syncCallbacks = new ArrayList<>();

    public UserSession(String uid) {
        // An empty uid or "0" means no signed-in user, the same rule hasUid uses, so crash reports
        // get a blank user id.
        if (TextUtils.isEmpty(uid) || uid.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId("");
        } else {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        }
        userId = uid;
        // The userstate row must exist before loadUserState reads it, and accounts must load
        // before loadSections, which drops private sections whose service has no account.
        createUserStateRow();
        loadUserState();
        loadAccounts();
        loadMagazinesAsync(true);
        loadSections();
        // syncNeeded was restored by loadUserState; a non-zero value means a change from an
        // earlier run never reached the server, so applyChange(null) rebuilds pendingState from
        // the loaded sections.
        if (syncNeeded > 0) {
            applyChange(null);
        }
        // The starting status only reflects whether a cached state exists; no network request has
        // been made yet.
        syncStatus = hasUserState() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;

        SharedPreferences prefs = app.getPreferences();
        // One-time cleanup guarded by a preference flag; the flag is written before the job is
        // scheduled, so the job is not scheduled again on a later start even if it fails.
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    clearItemStorage();
                }
            });
        }
    }

    private void scheduleSync(long delay) {
        // Any earlier timer is cancelled first, so a burst of edits leads to one upload, sent the
        // given delay after the last edit. With no pendingState nothing new is scheduled.
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
            if (pendingState != null) {
                syncTimer = new TimerTask() {
                    @Override
                    public void run() {
                        // Offline: the task returns without clearing pendingState, so
                        // retryPendingSync or resyncIfNeeded can send it later.
                        if (!FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) return;
                        synchronized (lock) {
                            // A task that was cancelled after it had already started finds it is
                            // no longer syncTimer and does nothing. pendingState is taken and
                            // cleared under the lock so that edits made during the upload start a
                            // fresh pendingState.
                            if (this == syncTimer) {
                                syncTimer = null;
                                UserState state = pendingState;
                                pendingState = null;
                                syncNeeded = 0;
                                UserSession.this.putUserState(state);
                            }
                        }
                    }
                };
                // delay is in milliseconds: applyChange passes 5000 and retryPendingSync 100.
                app.getTimer().schedule(syncTimer, delay);
            }
        }
    }

    private Section addSectionFromShare(boolean trackEvent, boolean persist, String navFrom, String adMetric, Ad ad, String method, Section section) {
        // Only reorders the arguments so that the map step in addSectionAsync can pass the emitted
        // section last.
        return addSectionAndFollow(section, trackEvent, persist, navFrom, adMetric, ad, method);
    }

    private static void invokeSectionCallback(final Function1<Section, Unit> callback, Section section) {
        // A null callback is skipped, so callers of addSectionAsync may omit it.
        if (callback != null) {
            callback.invoke(section);
        }
    }

    private void createUserStateRow() {
        // No row is made without a real uid; setUid calls this again once a uid is assigned. Later
        // updateRows calls on userstate rely on this row existing.
        if (!hasUid()) {
            return;
        }
        app.queryTableInternal("userstate", true, new DatabaseHandler() {
            @Override
            public void execute() {
                rawQuery("select uid from userstate where uid = ?", userId);
                if (!cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", userId);
                    insertRow(cv);

                    log.info("created userstate for uid=%s", userId);
                }
            }
        });
    }

    private void loadUserState() {
        // Reads the stored state blob and the two timestamps; with no uid nothing is read and
        // userState stays null.
        if (!hasUid()) {
            return;
        }
        app.queryTableInternal("userstate", true, new DatabaseHandler() {
            @Override
            public void execute() {
                rawQuery("SELECT * FROM userstate where uid = ?", userId);
                boolean result = cursor.moveToNext();
                if (result) {
                    log.info("cursor count: %d", cursor.getCount());
                    byte[] bytes = getBlob("state");
                    if (bytes != null) {
                        // A null blob leaves userState null, which the rest of the class treats as
                        // no cached state.
                        userState = BinaryDecoder.decodeBytes(bytes, UserState.class);
                    }
                    // The columns hold seconds as ints; casting to long before multiplying by 1000
                    // keeps the result from overflowing int, so a stored 2,000,000 becomes
                    // 2,000,000,000 ms rather than wrapping.
                    syncNeeded = 1000 * (long) getInt("syncNeeded");
                    lastRefresh = 1000 * (long) getInt("lastRefresh");
                    log.info("last refresh: %s", new Date(lastRefresh));
                }
            }
        });
        if (userState != null) {
            log.info("Revision %d", userState.getRevision());
            // Push settings come from the user state, so they are applied only when a cached state
            // was found.
            app.applyPushSettings(this);
        } else {
            log.info("No existing user state for: %s", userId);
        }
    }

    public Section findSection(String remoteid) {
        // Searches in a fixed order and returns the first exact match: followed sections, hidden
        // sections, the notifications repository, then favorites. It does not try "auth/"
        // variants; findSectionById does that. A null id returns null.
        if (remoteid != null) {
            for (Section section : sections) {
                if (remoteid.equals(section.getRemoteId())) {
                    return section;
                }
            }
            for (Section section : hiddenSections) {
                if (remoteid.equals(section.getRemoteId())) {
                    return section;
                }
            }
            Section section = NotificationsRepository.getInstance().findSection(remoteid);
            if (section != null) {
                return section;
            }
            section = FavoritesManager.findFavorite(remoteid);
            return section;
        }
        return null;
    }

    private UserService findServiceAccount(String service) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (account != null) {
                UserService userService = account.getUserService();
                if (userService != null && userService.getService() != null && userService.getService().equalsIgnoreCase(service)) {
                    return userService;
                }
            }
        }
        return null;
    }

    private void forEachMatchingSection(String service, Callback<Section> callback) {
        // Visits private sections whose content service equals service, followed ones first and
        // then hidden ones. service must not be null because equals is called on it.
        for (Section section : sections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                callback.onResult(section);
            }
        }
        for (Section section : hiddenSections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                callback.onResult(section);
            }
        }
    }

    private boolean removeSection(final Section section, boolean syncOrder, final boolean trackEvent, final String navFrom, final String method) {
        // Cover stories can never be removed; callers get false and nothing changes.
        if (section == coverStories) {
            return false;
        }
        // The list edit runs as a StateChange so that pendingState is built from the list without
        // this section; a section not found returns false and no upload is queued.
        boolean removed = applyChange(new StateChange() {
            @Override
            public boolean run() {
                int ix = sections.indexOf(section);
                if (ix >= 0) {
                    sections.remove(ix);
                    section.setLoadedOnce(false);
                    log.debug("removed section: %s", section);
                    if (trackEvent) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                        event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, section.getType());
                        // The ad id is sent only for a positive sort index.
                        if (section.getSortIndex() > 0) event.set(UsageEvent.CommonEventData.ad_id, section.getSortIndex());
                        event.set(UsageEvent.CommonEventData.ad_type, section.getSectionName());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getSectionDescription());
                        if (method != null) {
                            event.set(UsageEvent.CommonEventData.method, method);
                        }
                        event.submit();
                    }
                    return true;
                } else {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
            }
        });
        // The database row, the cache entry and the events follow only a successful removal.
        if (removed) {
            final Section removedSection = section;
            app.queryTableInternal("sections", true, new DatabaseHandler() {
                @Override
                public void execute() {
                    deleteRow("id = ?", new String[]{String.valueOf(removedSection.getNumericId())});
                }
            });
            flipboard.io.SectionCache.removeSection(section);
            // syncOrder renumbers the remaining sections and posts the titles update itself;
            // otherwise only the titles update is posted.
            if (syncOrder) {
                syncSectionOrder(sections, true);
            } else {
                sectionEvents.post(new UserTitlesUpdate(this));
            }
            // The numeric id is zeroed after its row was deleted, marking the section as no longer
            // stored.
            section.setNumericId(0);
            // Lets views of this section update their follow state.
            sectionEvents.post(new SectionRequest(this, section));
        }
        return removed;
    }

    private void putUserState(final UserState state) {
        // Results and errors are handled by the doOnNext and doOnError steps in
        // putUserStateRemote; the observer here only subscribes.
        putUserStateRemote(state).subscribe(new DisposableObserver<>());
    }

    private void setCrashlyticsUsername(Account account) {
        // Only the "flipboard" service account sets the crash-report username; removing that
        // account clears it again in clearCrashlyticsUsername.
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getScreenname());
        }
    }

    /**
     * @return true if item is muted
     */
    public boolean isItemMuted(FeedItem item, boolean hidden) {
        // Without a cached state nothing counts as muted. A hidden source URL mutes the item
        // regardless of the flag; author and domain mutes are checked only when hidden is true.
        if (userState == null) {
            return false;
        }
        String sourceUrl = item.getSourceURL();
        if (sourceUrl != null && userState.isHiddenURL(item.getSourceURL())) {
            return true;
        }
        if (hidden) {
            // The pool can come back empty, in which case a new probe is made; either way it is
            // released again before the method returns.
            UserState.MutedAuthor temp = classPool.acquire(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (temp == null) {
                temp = new UserState.MutedAuthor();
            }
            // First probe uses the item's own author fields; if that author is not muted, the same
            // probe is refilled from the author section link and checked again.
            temp.authorID = item.getUserid();
            temp.authorUsername = item.getAuthorUsername();
            temp.authorDisplayName = item.getAuthorDisplayName();
            temp.serviceName = item.getService();
            boolean muted = userState.isAuthorMuted(temp);
            if (!muted) {
                FeedSectionLink authorLink = item.getAuthorSectionLink();
                if (authorLink != null) {
                    temp.authorID = authorLink.userID;
                    temp.authorUsername = authorLink.authorUsername;
                    temp.authorDisplayName = authorLink.authorDisplayName;
                    temp.serviceName = authorLink.service;
                }
                // The source domain is checked only when neither author check matched and the
                // state's data block is present.
                if (authorLink != null && userState.isAuthorMuted(temp)) {
                    muted = true;
                } else if (item.getSourceDomain() != null &&
                        userState.state != null &&
                        userState.state.data != null &&
                        userState.state.data.mutedSourceDomains.contains(item.getSourceDomain())) {
                    muted = true;
                }
            }
            classPool.release(UserState.MutedAuthor.class, temp);
            return muted;
        }
        return false;
    }

    private void clearCrashlyticsUsername(Account account) {
        // Mirrors setCrashlyticsUsername: only a "flipboard" account clears the crash-report
        // username.
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
        }
    }

    private Section insertSection(final Section section, final int index, boolean syncOrder, final boolean trackEvent, final boolean doSync, final String navFrom, final String adMetric, final String method, final boolean transformMethod) {
        log.debug("requesting addSection for section %s, for index %d", section.getTitle(), index);

        // A section already followed under the same remote section is returned as is, with no
        // database row, no event and no reordering; callers compare the result with their argument
        // to learn whether it was new.
        for (Section existing : sections) {
            if (existing.isSameRemoteSection(section)) {
                return existing;
            }
        }

        // add it to the list
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                int ix = index;
                // Index rules: cover stories always goes to 0; -2 appends at the end; any other
                // value of 0 or less becomes 1, just after cover stories; a positive value is used
                // as given. So addSectionAppend's -1 lands at index 1.
                if (section == coverStories) {
                    ix = 0;
                } else {
                    if (ix <= 0) {
                        if (ix == -2) {
                            ix = sections.size();
                        } else {
                            ix = 1;
                        }
                    }
                    section.setLoadedOnce(true);
                }
                // add(index) throws IndexOutOfBoundsException when ix is beyond the list size, so
                // a positive index must be at most sections.size().
                sections.add(ix, section);
                section.setPosition(ix);
                return true;
            }
        });

        // and also add a row in the database
        final Section insertedSection = section;
        app.queryTableInternal("sections", true, new DatabaseHandler() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("uid", userId);
                cv.put("pos", insertedSection.getPosition());
                cv.put("descriptor", BinaryDecoder.encode(insertedSection.getTocSectionRef()));
                // The new row id becomes the section's numeric id, which saveSection and
                // removeSection later use to find the row; a negative id skips the usage event and
                // the log.
                insertedSection.setNumericId(insertRow(cv));
                if (insertedSection.getNumericId() >= 0) {
                    if (trackEvent) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, SnackbarHelper.normalize(insertedSection.getRemoteId()));
                        event.set(UsageEvent.CommonEventData.method, transformMethod ? SnackbarHelper.normalize(method) : method);
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, insertedSection.getType());
                        if (insertedSection.getSortIndex() > 0) event.set(UsageEvent.CommonEventData.ad_id, insertedSection.getSortIndex());
                        event.set(UsageEvent.CommonEventData.ad_type, insertedSection.getSectionName());
                        event.set(UsageEvent.CommonEventData.referring_section_id, insertedSection.getSectionDescription());
                        event.submit(true);

                        // The ad metric is logged only together with a tracked subscribe event.
                        FeedAdManager.logAdMetricFlag(adMetric, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s",
                            insertedSection.getRemoteId(), insertedSection.getNumericId(), insertedSection.getMeta());
                }
            }
        });
        // The cache, the SectionRequest event and the order sync happen for new sections only,
        // since an already followed one returned earlier.
        flipboard.io.SectionCache.saveItems(section, true);
        sectionEvents.post(new SectionRequest(this, section));
        // With syncOrder the positions are renumbered, which also posts the titles update; without
        // it the titles update is posted only when doSync is set.
        if (syncOrder) {
            syncSectionOrder(sections, doSync);
        } else if (doSync) {
            sectionEvents.post(new UserTitlesUpdate(this));
        }

        // Only a real user's new, not yet loading, non cover stories section starts a refresh.
        if (doSync && !section.isLoading() && !section.isCoverStoriesFeed() && hasUid()) {
            FlipboardManager.getFlipboardManager().refreshPotentialSections(Collections.singletonList(section));
        }
        return section;
    }

    public void addHiddenSection(Section section) {
        // There is no duplicate check here; the getOrAdd helpers call findSectionById first.
        hiddenSections.add(section);
    }

    public boolean isContributorSection(Section section) {
        // Contributor magazine ids carry the "auth/" prefix, so the section id is prefixed before
        // comparing: "abc" is compared as "auth/abc". With no contributor list loaded the answer
        // is false.
        if (contributorMagazines != null) {
            String magazineRemoteId = section.getRemoteId();
            if (!magazineRemoteId.startsWith("auth/")) {
                magazineRemoteId = "auth/" + magazineRemoteId;
            }
            for (Magazine contributorMagazine : contributorMagazines) {
                if (contributorMagazine.remoteid.equals(magazineRemoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshUserInfo(final FlapClient.ResultCallback callback) {
        // While a local change waits to be uploaded, server user info would overwrite it, so the
        // request is refused and the callback gets onError(null).
        if (pendingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }
        // The time is stamped before the request, so a failed request also counts for the
        // two-minute spacing in shouldRefreshUserInfo.
        lastUserInfoFetch = System.currentTimeMillis();
        Observable<UserInfo> userInfoObservable = FlipboardManager.getFlipboardManager().getAccountService().getApiService().getUserInfo(getRevision());
        userInfoObservable
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onNext(UserInfo result) {
                            UserInfo userInfo = result.get();
                            // An empty result changes nothing but still reports success to the
                            // callback below.
                            if (!userInfo.empty()) {
                                privateProfile = userInfo.privateProfile;
                                apEligible = userInfo.apEligible;
                                apEnabled = userInfo.apEnabled;
                                syncServices(userInfo.myServices);
                                setMagazines(userInfo.magazines);
                                // Services and magazines are applied before the merge, so the
                                // merge sees the current accounts.
                                mergeServerState(new UserState(userInfo));
                                // Statistics are stored, and the state saved, only when they
                                // differ and a local state exists to hold them.
                                if (userInfo.userState != null && userState != null && !userInfo.userState.equals(userState.statistics)) {
                                    userState.statistics = userInfo.userState;
                                    saveUserState();
                                }
                                sectionEvents.post(new SecondaryUserSession(UserSession.this));
                            }

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        FlipLog.MAIN.debug("failure: %s", ex.getMessage());
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                });
    }

    public void addSyncCallback(SessionCallback<UserSession, SyncStatus, Object> callback) {
        // The callback is queued under the list's lock and then offered to runIfReady; it stays
        // queued until the next failed or succeeded status in updateSyncStatus runs and clears it.
        synchronized (syncCallbacks) {
            syncCallbacks.add(callback);
            runIfReady(callback);
        }
    }

    public boolean hasContributorMagazine(final String magazineTarget) {
        // Compares the stored magazineTarget of each contributor magazine; a magazine with no
        // target never matches, and without a list the answer is false.
        if (contributorMagazines != null) {
            for (Magazine magazine : contributorMagazines) {
                String contributorMagazineTarget = magazine.magazineTarget;
                if (contributorMagazineTarget != null && contributorMagazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshNotificationCount() {
        // Without a uid no request is made and the count is left as it was.
        if (!hasUid()) {
            return;
        }
        Observable<UnreadNotificationsResponse> response = FlipboardManager.getFlipboardManager().getAccountService().getApiService().getUnreadCount("flipboard");
        response
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UnreadNotificationsResponse>() {
                    @Override
                    public void accept(UnreadNotificationsResponse item) {
                        // The count is read for one fixed notification group id; the event is
                        // posted after each successful response even when the count is unchanged,
                        // unlike setUnreadNotificationCount.
                        unreadNotificationCount = item.getUnreadCount("auth/flipboard/curator%2Fnotifications%2Fgroup");
                            sectionEvents.post(new UserRequest2(UserSession.this));
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                            // Errors are only logged; the previous count stays in place.
                            FlipLog.MAIN.info("Error updating notification count: %s", throwable.getMessage());
                    }
                })
                .subscribe(new DisposableObserver<>());
    }

    public void saveMagazines(final List<Magazine> magazines, final boolean contributor) {
        FlipboardManager.getFlipboardManager().queryTable("magazines", new DatabaseHandler() {
            @Override
            protected void execute() {
                // All rows for this user and this flag are deleted and the list reinserted in
                // order, so loadMagazines, which orders by id, gets the list back in the same
                // order.
                if (hasTable("magazines")) {
                    deleteRows("uid = ? AND contributor = ?", new String[]{userId, contributor ? "1" : "0"});
                    for (int i = 0, l = magazines.size(); i < l; i++) {
                        Magazine magazine = magazines.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("uid", userId);
                        cv.put("contributor", contributor);
                        cv.put("descriptor", BinaryDecoder.encode(magazine));
                        insertRow(cv);
                    }
                } else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    public void checkRevision(int revision) {
        // A missing local state or any revision difference starts a down sync; equal revisions do
        // nothing.
        if (userState == null) {
            log.info("revision mismatch: syncing");
            syncDown();
        } else if (revision != userState.getRevision()) {
            log.info("revision mismatch: syncing");
            syncDown();
        }
    }

    void updateSectionsForAccount(Account account) {
        for (Section section : sections) {
            // A null account is the no-change path from mergeServerState: every section outside
            // the "flipboard" service whose service still has an account is marked for a forced
            // refresh. A given account marks only private sections of that account's service.
            if (account == null) {
                if (!"flipboard".equals(section.getContentService2())) {
                    if (hasAccountForService(section.getContentService2())) {
                        section.setForceTocRefresh(true);
                    }
                }
            } else {
                if (section.isPrivate() && section.getContentService2().equals(account.getService())) {
                    section.setForceTocRefresh(true);
                }
            }
        }
    }

    void loadAccounts() {
        app.queryTableInternal("accounts", true, new DatabaseHandler() {
            public void execute() {
                // Account is built from the handler's current cursor row; rows sharing an account
                // id leave the last one read in the map.
                rawQuery("SELECT * FROM ACCOUNTS where uid = ?", userId);
                while (cursor.moveToNext()) {
                    Account account = new Account(UserSession.this, this);
                    accounts.put(account.getAccountId(), account);
                    setCrashlyticsUsername(account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", accounts.size());
    }

    void resetSections() {
        // Called after the mute lists change; each followed section refreshes its
        // table-of-contents item.
        for (Section section : sections) {
            section.refreshTocItem();
        }
    }

    void loadMagazines() {
        // Fresh lists are always assigned, so a missing table leaves empty lists rather than null
        // and getMagazines will not start a fetch.
        final List<Magazine> mags = new ArrayList<>();
        final List<Magazine> contributorMags = new ArrayList<>();
        app.queryTable("magazines", new DatabaseHandler() {
            public void execute() {
                if (hasTable("magazines")) {
                    // Rows are ordered by flag and then by id, which keeps each list in the order
                    // saveMagazines wrote it.
                    rawQuery("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", userId);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        boolean isContributor = getBoolean("contributor");
                        if (isContributor) {
                            contributorMags.add(magazine);
                        } else {
                            mags.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        this.magazines = mags;
        this.contributorMagazines = contributorMags;
        log.debug("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    public void clearItemStorage() {
        app.queryTable("sections", new DatabaseHandler() {
            @Override
            public void execute() {
                // The update has no where clause, so it nulls the items column on every sections
                // row, for all users. An empty table also gives 0 updates and logs the warning.
                ContentValues cv = new ContentValues();
                cv.putNull("items");
                int updates = database.update(table, cv, null, null);
                if (updates < 1) {
                    FlipLog.MAIN.warn("Unable to clear old item storage");
                }
            }
        });
    }

    void loadMagazinesAsync(boolean async) {
        // Only the asynchronous path posts UserScopedImpl when loading is done; the synchronous
        // path posts nothing.
        if (async) {
            FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    sectionEvents.post(new UserScopedImpl(UserSession.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    void loadSections() {
        final List<Section> orphans = new ArrayList<>();
        final FlipboardManager app = FlipboardManager.getFlipboardManager();
        app.queryTableInternal("sections", true, new DatabaseHandler() {
            @Override
            public void execute() {
                // Columns are listed explicitly because Section.fromDataHolder reads them from the
                // handler; rows that fail to decode come back null and are skipped.
                rawQuery("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", userId);
                while (cursor.moveToNext()) {
                    Section section = Section.fromDataHolder(this);
                    if (section != null) {
                        if (section.isCoverStoriesFeed()) {
                            // The first cover stories row wins; later ones are neither added nor
                            // deleted.
                            if (coverStories == null) {
                                coverStories = section;
                            } else {
                                // Don't add a second cover stories section
                                continue;
                            }
                        } else if (section.isPrivate()) {
                            // Private sections whose service has no linked account are collected
                            // and deleted below, and left out of the list.
                            if (!hasAccountForService(section.getContentService2())) {
                                orphans.add(section);
                                continue;
                            }
                        }
                        if (!section.isCoverStoriesFeed()) {
                            section.setLoadedOnce(true);
                        }
                        sections.add(section);
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStories);
        // With no stored cover stories a new one is made now and its addSection is scheduled for
        // later, so until that runs the section is not yet stored.
        if (coverStories == null) {
            coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);

            FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
                @Override
                public void run() {
                    addSection(coverStories, false, true, null, null, null);
                }
            });
            // Forces its contents to load the first time it is shown.
            coverStories.setForceTocRefresh(true);
        }
        // Rows come back in database order, so the list is sorted by stored position before cover
        // stories is checked.
        sortSections();
        // If cover stories is not at position 0 it is moved to the front and every section
        // renumbered from 0, e.g. positions 2, 0, 1 become 0, 1, 2 with cover stories first.
        if (coverStories.getPosition() != 0) {
            sections.remove(coverStories);
            sections.add(0, coverStories);
            int position = 0;
            for (Section section : sections) {
                section.setPosition(position++);
            }
        }
        // Orphaned rows are deleted, and applyChange(null) then queues an upload of the list
        // without them.
        if (orphans.size() > 0) {
            app.queryTableInternal("sections", true, new DatabaseHandler() {
                public void execute() {
                    for (Section section : orphans) {
                        deleteRow("id = ?", new String[]{String.valueOf(section.getNumericId())});
                    }
                }
            });
            applyChange(null);
        }
        sectionEvents.post(new UserTitlesUpdate(this));
    }

    public void removeDuplicateSections() {
        // Generate unique set of sections
        Set<String> set = new HashSet<>();
        for (Section section : sections) {
            if (!set.add(section.getRemoteId())) {
                removeSection(section, true, false, null, null);
            }
        }
    }

    public void unsubscribeMagazine(String magazineTarget) {
        // The magazine leaves the local list and, if followed, is unfollowed with a usage event;
        // the update event is posted even when no magazine matched.
        Magazine magazine = findMagazineByTarget(magazineTarget);
        if (magazine != null) {
            magazines.remove(magazine);
            Section s = findSectionById(magazine.remoteid);
            if (s != null) {
                if (removeSection(s, true, true, null, null)) {
                    log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                }
            }
        }
        sectionEvents.post(new UserScopedImpl(UserSession.this));
    }

    public boolean shiftSectionIndexes(int fromIndex, int toIndex, boolean isUserSpace) {
        // User-space indexes do not count cover stories, so each non-negative index is shifted by
        // one: a move from 0 to 2 becomes 1 to 3.
        if (isUserSpace) {
            if (fromIndex >= 0) {
                fromIndex += 1;
            }
            if (toIndex >= 0) {
                toIndex += 1;
            }
        }
        // Any move from or to index 0 is refused and returns false, so cover stories never moves;
        // the actual move runs later in MoveSectionRunnable.
        if (fromIndex != 0 && toIndex != 0) {
            FlipboardManager.getFlipboardManager().scheduleRunnable(new MoveSectionRunnable(this, fromIndex, toIndex));
            return true;
        }
        return false;
    }

    public void syncDown() {
        syncDownWithCallback(null);
    }

    /**
     * Mute feed author, as indicated by the feed link
     */
    public void muteFeedAuthor(FeedSectionLink feedLink) {
        // The usage event is submitted first; then one MutedAuthor is built from the link's fields
        // and handed to muteAuthors. The cast holds because the object was created as a
        // MutedAuthor.
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, feedLink.remoteid)
                .set(UsageEvent.CommonEventData.type, feedLink.feedType)
                .submit();
        UserState.TargetAuthor target = new UserState.MutedAuthor();
        target.authorID = feedLink.userID;
        target.authorUsername = feedLink.username;
        target.authorDisplayName = feedLink.title;
        target.serviceName = feedLink.service;
        muteAuthors(Collections.singletonList((UserState.MutedAuthor) target));
    }

    public void syncDownWithCallback(SessionCallback<UserSession, SyncStatus, Object> callback) {
        // The callback is queued first, so the failure exits below run it through
        // updateSyncStatus; when a sync is already running it waits for that sync's result
        // instead.
        if (callback != null) {
            addSyncCallback(callback);
        }
        // An unsent local change takes precedence: fetching now could overwrite it, so the sync
        // reports failure instead.
        if (pendingState != null) {
            updateSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }
        if (!hasUid()) {
            updateSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }
        if (syncStatus == SyncStatus.SYNC_STARTED) {
            FlipLog.MAIN.debug("Not doing a down sync: one is already running");
            return;
        }
        updateSyncStatus(SyncStatus.SYNC_STARTED);
        FlipboardApi api = FlipboardManager.getFlipboardManager().getAccountService().getApiService();
        // -1 is sent as the revision when there is no local state.
        api.getUserState((this.userState == null) ? -1 : this.userState.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState userState) {
                        // A server-side failure is turned into an exception, so it reaches the
                        // doOnError step and ends as SYNC_FAILED.
                        if (!userState.success) {
                            throw new RuntimeException(userState.errormessage);
                        }
                        // An empty answer with a local state, or a server revision older than the
                        // local one, means the server is behind, so applyChange(null) uploads the
                        // local state; an empty answer with no local state changes nothing.
                        if (userState.empty()) {
                            if (UserSession.this.userState != null) {
                                applyChange(null);  // force a resync
                            }
                        } else if (userState.getRevision() < getRevision()) {
                            applyChange(null);  // force a resync
                        } else {
                            mergeServerState(userState);
                        }
                        updateSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.info("GetState failure: %s", throwable);
                        updateSyncStatus(SyncStatus.SYNC_FAILED);
                    }
                })
                .subscribe(new DisposableObserver<>());
    }

    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        // The author list changes as a StateChange, so an upload is queued only when muteAuthors
        // reports a change; the sections are refreshed and the event posted either way.
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    return userState.muteAuthors(authors);
                } else {
                    FlipLog.MAIN.warn("Can't mute user, currentState is null");
                    return false;
                }
            }
        });
        resetSections();
        // The hide event is posted on the main thread so its listeners may touch views.
        FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideEventBus.post(new SourceMutedEvent(R.string.story_hidden_label_title));
            }
        });
    }

    public boolean hasUserState() {
        return userState != null;
    }

    public void muteSourceDomain(final String domain) {
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // Without a state or its data block the change is refused and nothing is uploaded;
                // with them it counts as a change even when the domain was already muted.
                boolean anyChanges = userState != null && userState.state != null &&
                        userState.state.data != null;
                if (anyChanges && !userState.state.data.mutedSourceDomains.contains(domain)) {
                    userState.state.data.mutedSourceDomains.add(domain);
                }
                return anyChanges;
            }
        });
        // Both events are posted on the main thread even when the change was refused.
        FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideEventBus.post(new SourceMutedEvent(R.string.story_hidden_label_title));
                sectionEvents.post(new UserRequest(UserSession.this));
            }
        });
    }

    public Magazine findMagazineByTarget(String target) {
        // Returns null while magazines are not loaded; unlike findMagazineTarget it does not start
        // a fetch.
        if (magazines == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (magazine.magazineTarget.equals(target)) {
                return magazine;
            }
        }
        return null;
    }

    void updateSyncStatus(SyncStatus newStatus) {
        // The status is stored, posted to listeners and passed to notifyStatus before any queued
        // callback runs.
        syncStatus = newStatus;
        syncStatusListeners.post(newStatus);
        this.notifyStatus(newStatus, null);

        // Only the two final statuses run and clear the queued callbacks; SYNC_STARTED and
        // SYNC_NOT_REQUIRED leave them waiting.
        if (newStatus == SyncStatus.SYNC_FAILED || newStatus == SyncStatus.SYNC_SUCCEEDED) {
            synchronized (syncCallbacks) {
                for (SessionCallback<UserSession, SyncStatus, Object> callback : syncCallbacks) {
                    invokeCallback(callback);
                }
                syncCallbacks.clear();
            }
        }
    }

    public Section findSectionById(String remoteId) {
        // An exact match is tried first, then the id with "auth/" removed or added: "auth/abc"
        // falls back to "abc", and "abc" to "auth/abc".
        if (remoteId != null) {
            Section section = findSection(remoteId);
            if (section != null) {
                return section;
            }
            String altRemoteId;

            // Also try the same ID with the "auth/" prefix removed or added
            if (remoteId.startsWith("auth/")) {
                altRemoteId = remoteId.substring(5);
            } else {
                altRemoteId = "auth/" + remoteId;
            }
            return findSection(altRemoteId);
        }
        return null;
    }

    public void resyncIfNeeded() {
        FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
            // Runs on a scheduled thread: an unsent state is uploaded at once, skipping the timer;
            // otherwise a session that is not the current user has its tables synced.
            @Override
            public void run() {
                if (pendingState != null) {
                    putUserState(pendingState);
                } else if (!userId.equals(app.getCurrentUser().userId)) {
                    app.syncUserTables(UserSession.this);
                }
            }
        });
    }

    public boolean applyChange(final StateChange change) {
        // The default 5000 ms delay gathers edits made close together into one upload.
        return applyChangeWithDelay(change, 5000);
    }

    public boolean applyChangeWithDelay(final StateChange change, long delay) {
        synchronized (lock) {
            // A null change counts as valid and is used to force a resync from the current
            // sections. The change runs under lock, so it never runs alongside another change or
            // the sync timer's takeover.
            boolean valid = change == null || change.run();
            // The state is left unqueued when the change was refused, a server merge is in
            // progress, or auto sync is off and the session is local-only or has no uid. These
            // paths return the change's own result.
            if ((!autoSyncEnabled && (shouldSyncLocally() || !hasUid())) || (applyingServerState) || !valid) {
                return valid;
            }

            // A list holding only cover stories, or nothing, is never sent, so it cannot replace
            // the user's sections on the server.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return valid;
            }
            // pendingState is built from the current userState plus every followed section except
            // cover stories, in list order.
            pendingState = createUserState();
            syncNeeded = System.currentTimeMillis();

            for (Section section : sections) {
                if (section == coverStories) {
                    continue;
                }
                pendingState.addSection(section.getTocSection());
            }
            // Offline, the state stays pending with no timer; retryPendingSync or resyncIfNeeded
            // sends it later.
            if (FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) {
                scheduleSync(delay);
            }
        }
        // syncNeeded is stored in seconds outside the lock, e.g. a value of 12,345 ms is written
        // as 12, so the next constructor sees that a change was never uploaded.
        app.queryTableInternal("userstate", true, new DatabaseHandler() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", syncNeeded / 1000);
                updateRows(cv, "uid = ?", new String[]{userId});
            }
        });
        return true;
    }

    private Section addSectionAndFollow(Section section, boolean trackEvent, boolean persist, String navFrom, String adMetric, Ad ad, String method) {
        // Following a profile feed also follows its author on the server. The flag is set at once;
        // a failed request puts back the old flag and reposts the section event.
        if (section != null && section.isProfileFeed()) {
            final boolean wasFollowing = section.getTocSectionRef().isFollowingAuthor();
            // With no user id no request is made, but the following flag is still set below.
            if (section.getTocSectionRef().getUserid() != null) {
                final List<String> userIds = Collections.singletonList(section.getTocSectionRef().getUserid());
                FlipboardManager.getFlipboardManager().getAccountService().getApiService().followUsers(userIds, section.getService(), null)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Consumer<FlapObjectResult>() {
                            @Override
                            public void accept(FlapObjectResult item) {
                                // An unsuccessful answer is turned into an error so the onError
                                // rollback runs.
                                if (!item.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        })
                        .subscribe(new DisposableObserver<FlapObjectResult>() {
                            @Override
                            public void onError(Throwable throwable) {
                                section.getTocSectionRef().setFollowingAuthor(wasFollowing);
                                sectionEvents.post(new SectionRequest(UserSession.this, section));
                            }

                            @Override
                            public void onComplete() {
                                UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                        .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                        .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId())
                                        .set(UsageEvent.CommonEventData.type, section.getType())
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
                                FeedAdManager.logAdMetricFlag(adMetric, ad, true, false);
                            }
                        });
            }
            section.getTocSectionRef().setFollowingAuthor(true);
            sectionEvents.post(new SectionRequest(this, section));
        }
        // persist becomes addSection's andSync argument.
        return addSection(section, trackEvent, persist, navFrom, adMetric, method);
    }

    public void removeAccounts(final List<Account> removed) {
        app.queryTableInternal("accounts", true, new DatabaseHandler() {
            public void execute() {
                for (Account account : removed) {
                    log.info("removing account: %s", account);
                    // Each account's row is deleted by its stored index, it leaves the map by
                    // account id, and one event is posted per account.
                    deleteRow("id = ?", new String[]{String.valueOf(account.getIndex())});
                    accounts.remove(account.getAccountId());
                    clearCrashlyticsUsername(account);
                    sectionEvents.post(new UserScopedSession(UserSession.this));
                }
            }
        });
    }

    public void addSectionAsync(final Section section, final boolean trackEvent, final boolean persist, final String navFrom, final String adMetric, final Ad ad, final String method, final Function1<Section, Unit> callback) {
        // The section is added on the io thread and the callback gets the result on the main
        // thread; when the section was already followed the result is the existing section.
        Observable.just(section)
                .subscribeOn(Schedulers.io())
                .map((section1) -> addSectionFromShare(trackEvent, persist, navFrom, adMetric, ad, method, section1))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((section1) -> invokeSectionCallback(callback, section1))
                .subscribe();
    }

    public void removeAllSections() {
        // Remove all sections
        flipboard.io.SectionCache.clearAll();
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                for (int i = sections.size(); --i >= 0; ) {
                    removeSection(sections.get(i), true, false, null, null);
                }
                return true;
            }
        });
    }

    public void dismissRecommendation(String flintObject, final ResultCallback callback) {
        // A missing object fails at once without a request; otherwise an empty revert id is sent
        // and the result comes back on the main thread.
        if (flintObject == null) {
            callback.onError();
            return;
        }
        FlipboardManager.getFlipboardManager().getAccountService().getApiService().setMagazinePinnedItem(flintObject, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                        if (flipboardBaseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onError();
                        }
                        super.onNext(flipboardBaseResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                        super.onError(e);
                    }
                });
    }

    public Account findAccountByService(String service) {
        // Returns the first account whose service equals the given one exactly; map order is not
        // defined, so with two accounts on one service either may be returned.
        for (Account account : accounts.values()) {
            String accountService = account.getService();
            if (accountService != null && accountService.equals(service)) {
                return account;
            }
        }
        return null;
    }

    public void removeSectionsByService(String service) {
        final List<Section> publicSectionsToRemove = new ArrayList<>();
        final List<Section> privateSectionsToRemove = new ArrayList<>();
        // Matches are collected first and removed afterwards: hidden ones are simply dropped,
        // followed ones go through removeSection with an order sync and no usage event.
        forEachMatchingSection(service, new Callback<Section>() {
            @Override
            public void onResult(Section result) {
                if (hiddenSections.contains(result)) {
                    privateSectionsToRemove.add(result);
                } else {
                    publicSectionsToRemove.add(result);
                }
            }
        });
        for (Section section : privateSectionsToRemove) {
            hiddenSections.remove(section);
        }
        for (Section section : publicSectionsToRemove) {
            removeSection(section, true, false, null, null);
        }
    }

    public List<Magazine> getAllMagazines() {
        // A new list with own magazines first and contributor ones after; changing it does not
        // touch the stored lists.
        List<Magazine> allMagazines = new ArrayList<>();
        if (magazines != null) {
            allMagazines.addAll(magazines);
        }
        if (contributorMagazines != null) {
            allMagazines.addAll(contributorMagazines);
        }
        return allMagazines;
    }

    public List<Magazine> getContributorMagazines() {
        return contributorMagazines;
    }

    public void saveSection(final Section section) {
        final long startTime = System.currentTimeMillis();
        // Metadata goes to the cache, and the database row keeps the encoded descriptor and
        // position while the other columns are nulled, so the descriptor is what loadSections
        // later decodes.
        flipboard.io.SectionCache.saveMeta(section);
        app.queryTable("sections", new DatabaseHandler() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("descriptor", BinaryDecoder.encode(section.getTocSectionRef()));
                cv.put("pos", section.getPosition());
                section.getMeta().setModified(false);
                cv.putNull("items");
                cv.putNull("sectionId");
                cv.putNull("title");
                cv.putNull("service");
                cv.putNull("image");
                cv.putNull("remoteId");
                cv.putNull("unreadRemoteId");
                cv.putNull("private");
                cv.putNull("unreadRemoteId");
                cv.putNull("tocItem");
                cv.putNull("metaData");
                // The row is found by numeric id; the timing log runs only when a row was updated.
                if (updateRows(cv, "id = ?", new String[]{String.valueOf(section.getNumericId())})) {
                    log.info("Saved section %s, %s items: %,d ms", section.getTitle(), section.getItems().size(), System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    public Section getCoverStories() {
        return coverStories;
    }

    void saveUserState() {
        // Without a uid nothing is written. An update is tried first and a row is inserted only
        // when none matched.
        if (!hasUid()) {
            return;
        }
        app.queryTableInternal("userstate", true, new DatabaseHandler() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("state", BinaryDecoder.encode(userState));
                cv.put("syncNeeded", syncNeeded / 1000);
                if (updateRows(cv, "uid = ?", new String[]{userId})) {
                    log.debug("updated user state in db");
                } else {
                    cv.put("uid", userId);
                    insertRow(cv);

                    log.debug("inserted user state in db");
                }
            }
        });
    }

    public int getRevision() {
        // -1 means no local state; syncDown sends it and checkRevision treats it as a mismatch.
        if (userState == null) {
            return -1;
        } else {
            return userState.getRevision();
        }
    }

    public void flagItem(String flintObject, final String revertObjectId, final ResultCallback callback) {
        // Needs both ids, otherwise fails at once; the server call and result handling match
        // dismissRecommendation except that the revert id is passed through.
        if (flintObject == null || revertObjectId == null) {
            callback.onError();
            return;
        }
        FlipboardManager.getFlipboardManager().getAccountService().getApiService().setMagazinePinnedItem(flintObject, revertObjectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                        if (flipboardBaseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onError();
                        }
                        super.onNext(flipboardBaseResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                        super.onError(e);
                    }
                });
    }

    public String getUid() {
        return userId;
    }

    public UserState getUserState() {
        return userState;
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        List<Magazine> allMagazines = getAllMagazines();
        for (Magazine magazine : allMagazines) {
            if (magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    public void setMagazines(List<Magazine> magazines) {
        // A null list is ignored and the current one kept; use setMagazinesInternal with forceSet
        // to clear it.
        setMagazinesInternal(magazines, false);
    }

    /**
     * Find magazine section with target from list of magazines
     *
     * @param target magazine target
     * @return magazine if found, otherwise null
     */
    public Magazine findMagazineTarget(String target) {
        // When the list is not loaded yet a fetch starts and null is returned this time.
        if (target == null) {
            return null;
        }
        if (magazines != null) {
            for (Magazine magazine : magazines) {
                if (magazine.magazineTarget.equals(target)) {
                    return magazine;
                }
            }
        } else {
            fetchMagazines();
        }
        return null;
    }

    public void setMagazinesInternal(List<Magazine> magazines, boolean forceSet) {
        // forceSet allows setting null, which marks the list as not loaded again.
        if (forceSet || magazines != null) {
            this.magazines = magazines;
        }
    }

    public List<Magazine> getMagazines() {
        // While not loaded, a real user gets an empty list and a fetch starts; a user without a
        // uid gets the null field back.
        if (magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return magazines;
    }

    public void syncServices(List<UserService> myServices) {
        // Keys are built as service + ":" + userid; any stored account whose id is not one of them
        // is removed, so a null list removes every account.
        Set<String> currentServices = new HashSet<>(30);
        if (myServices != null) {
            for (UserService service : myServices) {
                currentServices.add(service.getService() + ":" + service.getUserid());
            }
        }
        List<Account> removed = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!currentServices.contains(entry.getKey())) {
                removed.add(entry.getValue());
            }
        }
        removeAccounts(removed);
        // For each listed service an Account is saved when findServiceAccount returns null or an
        // equal service.
        if (myServices != null) {
            for (UserService userService : myServices) {
                UserService previous = findServiceAccount(userService.getService());
                if (previous == null || previous.equals(userService)) {
                    saveAccount(new Account(this, userService));
                }
            }
        }
    }

    public List<String> getMutedAuthorIds() {
        // Returns a new list of ids, empty when there is no state or data block.
        List<String> mutedAuthors = new ArrayList<>();
        if (userState != null && userState.state != null && userState.state.data != null) {
            userState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor m :
                    userState.state.data.getMutedAuthors()) {
                mutedAuthors.add(m.authorID);
            }
        }
        return mutedAuthors;
    }

    public void setProminenceOverride(final String stringProminence) {
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // With no state the change is refused and nothing is uploaded.
                if (userState == null) {
                    return false;
                } else {
                    userState.state.data.prominenceOverrideType = stringProminence;
                    return true;
                }
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Returns null, not an empty map, when there is no state.
        if (userState == null) {
            return null;
        } else {
            return userState.getPushNotificationSettings();
        }
    }

    public void setPushNotificationSettings(final Map<String, Boolean> pushNotificationSettings) {
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // With no state the change is refused and nothing is uploaded.
                if (userState == null) {
                    return false;
                } else {
                    userState.setPushNotificationSettings(pushNotificationSettings);
                    return true;
                }
            }
        });
    }

    public String getRateMeReply() {
        // Returns null when the state or its data block is missing.
        if (userState != null && userState.state != null && userState.state.data != null) {
            return userState.state.data.rateMeReply;
        } else {
            return null;
        }
    }

    public void setRateMeReply(final String reply) {
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // The reply is stored only when the state and its data block exist; otherwise the
                // change is refused.
                boolean anyChanges = userState != null && userState.state != null && userState.state.data != null;
                if (anyChanges) {
                    userState.state.data.rateMeReply = reply;
                }
                return anyChanges;
            }
        });
    }

    public Observable<RecommendedBoards> getRecommendedBoards() {
        // Until a valid result is cached, each call starts its own request; a cached value is
        // emitted at once. Results arrive on the main thread.
        if (recommendedBoards == null) {
            Observable<RecommendedBoards> observable = FlipboardManager.getFlipboardManager().getAccountService().getApiService().getRecommendedBoards();
            return observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<RecommendedBoards>() {
                        @Override
                        public void accept(RecommendedBoards item) {
                            if (item.isValid()) {
                                recommendedBoards = item;
                            }
                        }
                    });
        } else {
            return Observable.just(recommendedBoards);
        }
    }

    public void syncSectionOrder(final List<Section> toScan, final boolean andPost) {
        // An empty list returns at once with no event, even when andPost is set.
        if (toScan.size() == 0) {
            return;
        }
        final List<Section> changeList = new ArrayList<>();

        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // Numbering starts at 0 if the first section is cover stories and at 1 otherwise,
                // then goes up by one. E.g. [cover 0, A 3, B 1] becomes 0, 1, 2 with A and B
                // changed.
                int ix = toScan.get(0).isCoverStoriesFeed() ? 0 : 1;
                for (Section section : toScan) {
                    final int currentPosition = section.getPosition();
                    final int newPosition = ix;
                    if (currentPosition != newPosition) {
                        section.setPosition(newPosition);
                        changeList.add(section);
                    }
                    ix += 1;
                }
                // Returning false when nothing moved keeps applyChange from queuing an upload.
                if (changeList.size() > 0) {
                    sortSections();
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (changeList.size() > 0) {
            sectionEvents.post(new UserTitlesUpdate(this));
            log.info("Syncing state: %d moved", changeList.size());
            // Only the moved sections are saved, one second later, by SavePositionsRunnable.
            app.scheduleRunnable(1000, new SavePositionsRunnable(this, changeList));
        } else {
            if (andPost) {
                sectionEvents.post(new UserTitlesUpdate(this));
            }
        }
    }

    /**
     * Finds the section, or creates a temporary section that is not subscribed to.
     */
    public Section getSectionByRemoteId(String remoteId) {
        return getOrAddSection(remoteId, null, null, "flipboard", null, false);
    }

    public void setUid(String uid) {
        // "0" means no user, so it is rejected. An existing uid may only be set again to the same
        // value; a different one throws.
        if (uid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (hasUid()) {
            if (!userId.equals(uid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", uid, userId));
            }
        } else {
            userId = uid;
            FirebaseCrashlytics.getInstance().setUserId(uid);
            // The identity repository may be absent, so it is reset only when present.
            if (app.getUserIdentityRepository() != null) {
                app.getUserIdentityRepository().reset();
            }
            prefs.edit().putString("uid", uid).apply();
            // Sections created before sign-in are moved to the new uid by rewriting the uid of
            // each row found by numeric id.
            app.queryTableInternal("sections", true, new DatabaseHandler() {
                @Override
                public void execute() {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", uid);
                    for (Section section : sections) {
                        if (updateRows(cv, "id = ?", new String[]{String.valueOf(section.getNumericId())})) {
                            log.info("update user for section %s", section.getTitle());
                        } else {
                            log.error("failed to update section uid: %s", uid);
                        }
                    }
                }
            });
            // After switching, the userstate row is created and filled for the new uid and the
            // notification count fetched.
            app.switchUser(this);
            createUserStateRow();
            saveUserState();
            refreshNotificationCount();
            // Only the first launch reports the activation.
            if (FlipboardManager.getFlipboardManager().getLaunchCount() == 0) {
                SignInManager.trackActivation("firstlaunch");
            }
        }
    }

    public Section getOrAddSection(String remoteid, String title, String service, String partnerId, String imageUrl, boolean loaded) {
        // An existing section is returned as found; otherwise a new unfollowed one is made and
        // kept in hiddenSections so later lookups find it.
        Section section = findSectionById(remoteid);
        if (section == null) {
            section = new Section(remoteid, title, service, partnerId, imageUrl, loaded);
            addHiddenSection(section);
        }
        return section;
    }

    public void setUnreadNotificationCount(int unreadNotificationCount) {
        // The event is posted only when the count changes.
        if (unreadNotificationCount != this.unreadNotificationCount) {
            this.unreadNotificationCount = unreadNotificationCount;
            sectionEvents.post(new UserRequest2(this));
        }
    }

    public Section getOrAddSectionFromLink(ValidSectionLink link) {
        // Like getOrAddSection, but the new section also gets the link's user id in its
        // descriptor.
        Section section = findSectionById(link.getRemoteId());
        if (section == null) {
            section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), null, false);
            section.getTocSectionRef().userid = link.getUserId();
            addHiddenSection(section);
        }
        return section;
    }

    public boolean isItemHidden(FeedItem item, boolean checkAuthor) {
        // Without a state no mute check runs and only the group rule below applies. The item, its
        // primary item and its original are each checked when they are different objects.
        if (userState != null) {
            if (isItemMuted(item, checkAuthor)) {
                return true;
            }
            if (item.getPrimaryItem() != item && isItemMuted(item.getPrimaryItem(), checkAuthor)) {
                return true;
            }
            if (item.findOriginal() != item && isItemMuted(item.findOriginal(), checkAuthor)) {
                return true;
            }
            // A referenced item decides the answer outright, so the group rule below is skipped.
            if (item.getRefersTo() != null) {
                return isItemHidden(item.getRefersTo(), checkAuthor);
            }
        }
        List<FeedItem> items = item.getItems();
        // A group is hidden only when every child is hidden; a group with an empty child list
        // therefore counts as hidden, since the loop never finds a visible child.
        if (item.isGroup() && items != null) {
            for (FeedItem childItem : items) {
                if (!isItemHidden(childItem, checkAuthor)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public Section getOrAddSectionFromFeedLink(FeedSectionLink feedLink) {
        // Same as the other getOrAdd helpers, built from a feed link.
        Section section = findSectionById(feedLink.remoteid);
        if (section == null) {
            section = new Section(feedLink);
            addHiddenSection(section);
        }
        return section;
    }

    public boolean shouldRefreshUserInfo(long now) {
        // Needs a cached state, an unmetered network and at least two minutes since the last
        // fetch: a fetch at t allows another at t + 120,000 ms but not at t + 119,999.
        return hasUserState() &&
                !FlipboardManager.getFlipboardManager().getNetworkManager().isMetered() &&
                now - lastUserInfoFetch >= 2 * DateUtils.MINUTE_IN_MILLIS;
    }

    public UserState createUserState() {
        // Long.parseLong throws NumberFormatException for a uid that is not a number, so this is
        // only valid once a numeric uid is set.
        return new UserState(Long.parseLong(userId), userState);
    }

    public boolean refreshCoverStories(long minUpdateMillis) {
        long now = System.currentTimeMillis();
        // Refuses within minUpdateMillis of the last refresh: with 600,000 ms and 300 s gone it
        // logs 300 and returns false.
        if (now - lastRefresh < minUpdateMillis) {
            log.info("not performing refresh cover stories: only %,d sec since last", ((now - lastRefresh) / 1000));
            return false;
        }
        if (!FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) {
            log.info("network not connected");
            return false;
        }
        if (FlipboardManager.getFlipboardManager().getNetworkManager().isMetered()) {
            return false;
        }
        // Returning true stamps the refresh time here; the caller does the actual refresh.
        updateLastRefresh();
        return true;
    }

    public String getUsernameForService(String service) {
        Account account = findAccountByService(service);
        return account != null ? account.getScreenname() : null;
    }

    void sortSections() {
        // Arrays.sort on objects is stable, so sections with equal positions keep their order. The
        // list is replaced, so loops over the old list finish on the old order.
        if (sections.size() <= 1) {
            return;
        }
        Section[] array = new Section[sections.size()];
        sections.toArray(array);
        Arrays.sort(array, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section2) {
                return section.getPosition() - section2.getPosition();
            }
        });
        this.sections = new CopyOnWriteArrayList<>(array);
    }

    public final boolean isFlipboardEmailConfirmed() {
        Account account = findAccountByService("flipboard");
        // Requires a "flipboard" account with a confirmed email.
        return account != null
                && account.getUserService().getConfirmedEmail();
    }

    public final boolean hasFlipboardUsername() {
        Account account = findAccountByService("flipboard");
        // Checks only that the "flipboard" account has an email set.
        return account != null && account.getEmail() != null;
    }

    public Observable<UserState> putUserStateRemote(final UserState state) {
        // A timer still pending is cancelled so the same state is not sent twice; the returned
        // Observable does nothing until subscribed.
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        }
        return FlipboardManager.getFlipboardManager().getAccountService().updateUserState(state)
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState userState) {
                        // A server-assigned user id is adopted when the session has no uid yet,
                        // which runs setUid and its database updates.
                        if (userState.userid > 0) {
                            if (!hasUid()) {
                                    setUid(String.valueOf(userState.userid));
                                }
                            }
                            // On success the uploaded state becomes userState with the server's
                            // new revision, and it is saved locally.
                            if (userState.success) {
                                UserSession.this.userState = state;
                                log.info("put state succeeded: revision %s => %s", UserSession.this.userState.state.revision, userState.revision);
                                UserSession.this.userState.state.revision = userState.revision;
                                saveUserState();
                                updateSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                                // Positions are renumbered to match list indexes, walking from the
                                // end.
                                int ix = sections.size();
                                while (--ix >= 0) {
                                    Section section = sections.get(ix);
                                    if (section.getPosition() != ix) {
                                        section.setPosition(ix);
                                    }
                                }
                            } else {
                                // On refusal user info is reloaded and the final status follows
                                // that result; refreshUserInfo itself reports an error while
                                // another pendingState waits.
                                log.info("put state failed: %s", userState);
                                refreshUserInfo(new FlapClient.ResultCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        updateSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        updateSyncStatus(SyncStatus.SYNC_FAILED);
                                    }
                                });
                            }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.info("PutState failure: %s", throwable);
                        updateSyncStatus(SyncStatus.SYNC_FAILED);
                    }
                });
    }

    public boolean hasUid() {
        // Both null and "0" count as no user.
        return userId != null && !userId.equals("0");
    }

    void mergeServerState(UserState newState) {
        // A missing state block is reported and ignored.
        if (newState.state == null) {
            ErrorLogger.logException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }
        // Equal revisions leave the sections alone and only force a refresh of sections tied to
        // linked accounts.
        if (newState.getRevision() == getRevision()) {
            log.info("sync not required: revision %d", getRevision());
            updateSectionsForAccount(null);
            return;
        } else if (newState.state.unmodified && newState.getRevision() < getRevision()) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", getRevision(), newState.getRevision());
            ErrorLogger.logException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            userState.state.revision = newState.state.revision;
            return;
        } else if (newState.state.data == null || newState.state.data.tocSections == null ||
                newState.state.data.tocSections.isEmpty()) {
            ErrorLogger.logException(new IllegalStateException("State from the server is not acceptable"), BinaryDecoder.encodeForLog(newState));
            return;
        }
        // From here the server state is adopted: it is stored, syncNeeded is cleared and the state
        // saved before the sections are changed.
        userState = newState;
        syncNeeded = 0;
        saveUserState();

        // first identify sections the user wants to remove
        Set<String> remoteids = new HashSet<>();
        for (TocSection tocSection : newState.state.data.tocSections) {
            remoteids.add(tocSection.getRemoteid());
        }
        log.info("sync: server sections: %s", remoteids);
        if (remoteids.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", newState);
            return;
        }

        // The flag keeps the removals and insertions below from queuing uploads; finally clears it
        // even when an exception escapes.
        applyingServerState = true;
        boolean sortNeeded = false;
        boolean refreshSections = false;
        try {
            int ix = sections.size();
            final FlipboardManager app = FlipboardManager.getFlipboardManager();
            // Walking from the end keeps the remaining indexes valid while sections are removed; a
            // section is kept only when its remote id is in the server list.
            while (--ix >= 0) {
                Section section = sections.get(ix);
                if (remoteids.contains(section.getRemoteId()) || remoteids.contains(section.getRemoteId())) {
                    log.info("keep section %s", section);
                } else {
                    removeSection(section, false, false, null, null);
                }
            }

            // Server sections are placed from 1 because cover stories holds 0.
            int pos = 1;

            for (TocSection tocSection : newState.state.data.tocSections) {
                Section newSection = new Section(tocSection);
                // No usage event, order sync or refresh here; an already followed section comes
                // back as the existing object.
                Section inserted = insertSection(newSection, pos, false, false, false, null, null, null, true);
                boolean newItem = inserted == newSection;
                // A section found at another position is moved and saved, and the list is sorted
                // once after the loop.
                if (inserted.getPosition() != pos) {
                    inserted.setPosition(pos);
                    sortNeeded = true;
                    saveSection(inserted);
                }
                // A section that was not followed before marks the list for a refresh and is
                // forced to reload its contents.
                refreshSections |= newItem;
                if (newItem) {
                    inserted.setForceTocRefresh(true);
                }
                pos += 1;
            }
            if (sortNeeded) {
                sortSections();
                sectionEvents.post(new UserTitlesUpdate(this));
            } else if (refreshSections) {
                sectionEvents.post(new UserTitlesUpdate(this));
            }
            if (refreshSections) {
                FlipboardManager.getFlipboardManager().refreshPotentialSections(sections);
            }
            // Push settings come from the new state.
            app.applyPushSettings(this);
        } finally {
            applyingServerState = false;
        }
    }

    public boolean hasSections() {
        // Cover stories counts, so a list holding only cover stories returns true.
        return sections != null && !sections.isEmpty();
    }

    public String describe() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n",
                userId, sections.size(), accounts.size(), accounts);
    }

    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", magazineFetchCount);
        // Users without a "flipboard" account are skipped, and the compare-and-set from 0 to 2
        // lets only one pair of requests run at a time. Both requests use the current user's id
        // from FlipboardManager.
        if (!isFlipboardAccountMissing() && magazineFetchCount.compareAndSet(0, 2)) {
            FlipboardManager.getFlipboardManager().getAccountService().getApiService().getMagazines(FlipboardManager.getFlipboardManager().getCurrentUser().userId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableObserver<MagazineListResult>() {
                        @Override
                        public void onNext(MagazineListResult result) {
                            magazines = result.magazines;
                            if (magazines == null) {
                                magazines = new ArrayList<>();
                            }
                            saveMagazines(magazines, false);
                            // The update is posted by whichever success brings the count to 0: an
                            // error then a success goes 2, 1, 0 and posts, but a success then an
                            // error reaches 0 in onError and posts nothing.
                            if (magazineFetchCount.decrementAndGet() == 0) {
                                sectionEvents.post(new UserScopedImpl(UserSession.this));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            magazineFetchCount.decrementAndGet();
                            log.debug("failure fetching magazines: %s", throwable);
                        }
                    });
            FlipboardManager.getFlipboardManager().getAccountService().getApiService().getContributorMagazines(FlipboardManager.getFlipboardManager().getCurrentUser().userId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableObserver<MagazineListResult>() {
                        @Override
                        public void onNext(MagazineListResult result) {
                            contributorMagazines = result.magazines;
                            if (contributorMagazines == null) {
                                // An empty contributor result becomes an empty list so the null
                                // check in the readers does not start another fetch.
                                contributorMagazines = Collections.emptyList();
                            }
                            saveMagazines(contributorMagazines, true);
                            if (magazineFetchCount.decrementAndGet() == 0) {
                                sectionEvents.post(new UserScopedImpl(UserSession.this));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            magazineFetchCount.decrementAndGet();
                            log.debug("failure fetching contributor magazines: %s", throwable);
                        }
                    });

        }
    }

    public void hideItem(FeedItem item) {
        // Only posts the event; the user state is not changed, unlike hideSourceUrl.
        hideEventBus.post(new HiddenItemEvent(item, R.string.hidden_item_text_hidden));
    }

    public boolean unfollowSectionSimple(Section section, boolean trackEvent, String navFrom, String adMetric, Ad ad) {
        // Unfollows with no method value.
        return unfollowSection(section, trackEvent, navFrom, adMetric, ad, null);
    }

    /**
     * Loads and subscribes to the default first-launch sections for the current locale.
     */
    public void loadDefaultSections() {
        app.getAccountService().fetchFileIfModified("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> item) {
                        // Any status other than 200 becomes an error, which onError only logs.
                        if (item.code() != HttpURLConnection.HTTP_OK) {
                            throw new RuntimeException("Unexpected response from flap: " + item.message());
                        }
                    }
                })
                .map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> response) {
                        return BinaryDecoder.decodeType(response.body().byteStream(), new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                        });
                    }
                })
                .subscribe(new DisposableObserver<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> sectionsByLocale) {
                        // The full locale string is tried first, then the language alone, then
                        // "en": with keys "fr" and "en" a locale "fr_CA" picks "fr".
                        String defaultLocale = "en";
                        String currentLocale = Locale.getDefault().toString();
                        String currentLanguage = Locale.getDefault().getLanguage();
                        if (sectionsByLocale.containsKey(currentLocale)) {
                            defaultLocale = currentLocale;
                        } else if (sectionsByLocale.containsKey(currentLanguage)) {
                            defaultLocale = currentLanguage;
                        }
                        ArrayList<DefaultSectionInfo> list = sectionsByLocale.get(defaultLocale);
                        for (int i = 0; i < list.size(); i++) {
                            DefaultSectionInfo info = list.get(i);
                            Section s = new Section(info.remoteid, null, info.title, "flipboard", info.imageURL, false);
                            // Only the last section is added with andSync set, so only it posts
                            // the titles update and starts a refresh.
                            final boolean doSync = i == list.size() - 1;
                            addSection(s, true, doSync, "default_toc", null, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorLogger.logException(e, null);
                    }
                });
    }

    public void hideSourceUrl(final FeedItem item) {
        // Items without a source URL are ignored.
        final String sourceUrl = item.getSourceURL();
        if (sourceUrl != null) {
            applyChange(new StateChange() {
                @Override
                public boolean run() {
                    // The event is posted only when the URL was newly added, and that result also
                    // decides whether an upload is queued.
                    boolean hidden = userState != null && userState.addHiddenURL(sourceUrl);
                    if (hidden) {
                        hideEventBus.post(new HiddenItemEvent(item, R.string.story_hidden_label_title));
                    }
                    return hidden;
                }
            });
        }
    }

    public boolean unfollowSection(Section section, boolean trackEvent, String navFrom, String adMetric, Ad ad, String method) {
        // The section leaves the list first. For a profile feed the author is also unfollowed on
        // the server; the flag is cleared at once and put back if the request fails.
        boolean removed = removeSection(section, true, trackEvent, navFrom, method);
        if (section.isProfileFeed()) {
            final boolean wasFollowing = section.isFollowedAuthor();
            final List<String> userIds = Collections.singletonList(section.getTocSectionRef().getUserid());
            FlipboardManager.getFlipboardManager().getAccountService().getApiService().unfollowUser(userIds, section.getService(), null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult item) {
                            if (!item.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    })
                    .subscribe(new DisposableObserver<FlapObjectResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            section.getTocSectionRef().setFollowingAuthor(wasFollowing);
                            sectionEvents.post(new SectionRequest(UserSession.this, section));
                        }
                    });
            section.getTocSectionRef().setFollowingAuthor(false);
            sectionEvents.post(new SectionRequest(this, section));
        }

        // Topic boards are reloaded and the ad metric logged only when the section was actually
        // removed.
        if (removed) {
            if (section.isTopicFeed()) {
                BoardActions.loadTopicBoards(section, "follow_button");
            }
            FeedAdManager.logAdMetricFlag(adMetric, ad, true, false);
        }
        return removed;
    }

    public void addMagazine(Magazine magazine) {
        // The new magazine goes to the front, but only when the list is loaded; otherwise it is
        // dropped until the next fetch.
        if (magazines != null) {
            magazines.add(0, magazine);
            sectionEvents.post(new MagazineRequest(this, magazine.remoteid));
        }
    }

    public void resetRecommendedBoards() {
        // The next getRecommendedBoards call fetches again.
        recommendedBoards = null;
        sectionEvents.post(new UserOnlyRequest(this));
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        FlipLog.MAIN.debug("Usage, unmute authors: %s", authors);
        // Unlike muteAuthors, no hide event is posted.
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    return userState.unmuteAuthors(authors);
                } else {
                    FlipLog.MAIN.warn("Can't unmute user, currentState is null");
                    return false;
                }
            }
        });
        resetSections();
    }

    public interface ResultCallback {
        void onError();

        void onSuccess();
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]",
                userId, sections.size(), accounts.size());
    }

    public Section replaceSection(Section section, String navFrom) {
        // i ends as the index of the matching section, or the list size when none matched.
        int i = 0;
        Section found = null;
        for (Section s : sections) {
            if (s.isSameRemoteSection(section)) {
                found = s;
                break;
            }
            i++;
        }
        if (found != null) {
            removeSection(found, false, true, navFrom, null);
        }
        // The new section goes into the old one's slot. When nothing matched, or the match was
        // last so that i equals the shortened size, -1 is passed and the section lands at index 1.
        return insertSection(section, i == sections.size() ? -1 : i, true, true, true, navFrom, null, null, true);
    }

    public final boolean isFlipboardAccountMissing() {
        // No "flipboard" account means the user is anonymous; several of the aliases below use
        // this.
        return findAccountByService("flipboard") == null;
    }

    public void unmuteSourceDomains(final List<String> domains) {
        applyChange(new StateChange() {
            @Override
            public boolean run() {
                // Domains are removed only when the state and its data block exist; otherwise the
                // change is refused.
                boolean anyChanges = userState != null && userState.state != null && userState.state.data != null;
                if (anyChanges) {
                    userState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return anyChanges;
            }
        });
    }

    public void saveAccount(final Account account) {
        app.queryTableInternal("accounts", true, new DatabaseHandler() {
            public void execute() {
                ContentValues cv = new ContentValues();
                // An existing account keeps its row index and metadata. When its metadata is
                // unmodified and it equals the stored account, the method returns early, before
                // the crash-report name and push registration.
                Account existing = accounts.get(account.getAccountId());
                cv.put("uid", userId);
                cv.put("descriptor", BinaryDecoder.encode(account.getUserService()));
                cv.putNull("service");
                cv.putNull("serviceId");
                cv.putNull("name");
                cv.putNull("screenName");
                cv.putNull("email");
                cv.putNull("image");
                cv.putNull("profile");
                cv.put("metaData", BinaryDecoder.encode(account.getMeta()));
                if (existing != null) {
                    account.setSortOrder(existing.getIndex());
                    account.setMeta(existing.getMeta());
                    if (!account.getMeta().modified && existing.equals(account)) {
                        return;
                    }
                    updateRows(cv, "id = ?", new String[]{String.valueOf(existing.getIndex())});

                    log.info("Updated account: %s:%s", account.getService(), existing.getIndex());
                    accounts.put(account.getAccountId(), account);
                } else {
                    // A new account gets its row id as index, is posted on the bus and has its
                    // private sections marked for refresh.
                    account.setSortOrder(insertRow(cv));
                    if (account.getIndex() >= 0) {
                        log.debug("added account: %s", account);
                    }
                    accounts.put(account.getAccountId(), account);
                    sectionEvents.post(new AccountSession(UserSession.this, account));

                    updateSectionsForAccount(account);
                }
                account.getMeta().modified = false;

                setCrashlyticsUsername(account);
                // A "flipboard" account registers the device for push messages.
                if ("flipboard".equals(account.getService())) {
                    FcmRegistrar.registerCurrentUser();
                }
            }
        });
    }

    /**
     * True when there is no Flipboard account on a Boxer build; state changes then stay local.
     */
    public final boolean shouldSyncLocally() {
        return isFlipboardAccountMissing() && FlipboardManager.getFlipboardManager().isBoxerBuild();
    }

    public void retryPendingSync() {
        // Only an existing pendingState is retried, after 100 ms.
        if (pendingState != null) {
            scheduleSync(100);
        }
    }

    public Section addSectionAtIndex(Section section, int topicIndex, boolean andSync, boolean andPost, String navFrom, String adMetric, String method) {
        // Arguments are passed by position: andSync fills insertSection's trackEvent slot and
        // andPost its doSync slot.
        return insertSection(section, topicIndex, true, andSync, andPost, navFrom, adMetric, method, true);
    }

    public boolean isAuthorMuted(String authorId) {
        // Compares author ids only; the name and service checks used by isItemMuted are not made
        // here.
        if (authorId != null && userState != null && userState.state != null && userState.state.data != null) {
            for (UserState.MutedAuthor m : userState.state.data.getMutedAuthors()) {
                if (authorId.equals(m.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void adjustLocalFlipCount(boolean shouldAdd) {
        // The count has no floor, so a decrement at 0 stores -1.
        int count = prefs.getInt("local_flip_count", 0);
        if (shouldAdd) {
            count += 1;
        } else {
            count -= 1;
        }
        prefs.edit().putInt("local_flip_count", count).apply();
        sectionEvents.post(new FlipboardUserSession(this));
    }

    public Section addSection(Section section) {
        // Tracks the event and syncs, with no navigation, ad or method values.
        return addSection(section, true, true, null, null, null);
    }

    public Section addSection(Section section, boolean trackEvent, boolean andSync, String navFrom, String adMetric, String method) {
        // transformMethod is set, so the method value is passed through SnackbarHelper.normalize
        // in the usage event.
        return addSectionAppend(section, trackEvent, andSync, navFrom, adMetric, method, true);
    }

    public boolean isMeldeTorEnabled() {
        // Needs apEligible plus either the config flag or the internal package.
        return apEligible && (ConfigHolder.getInstance().getEnableMeldeTorFeatures() || FlipboardManager.getFlipboardManager().hasInternalPackage());
    }

    public void adjustLocalLikeCount(boolean shouldAdd) {
        // Same as adjustLocalFlipCount, for the like count.
        int count = prefs.getInt("local_like_count", 0);
        if (shouldAdd) {
            count += 1;
        } else {
            count -= 1;
        }
        prefs.edit().putInt("local_like_count", count).apply();
        sectionEvents.post(new FlipboardUserSession(this));
    }

    /**
     * SYNC_FAILED and SYNC_SUCCEEDED are the final statuses that run and clear the queued sync
     * callbacks.
     */
    public enum SyncStatus {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED
    }

    /**
     * Implementations change state under lock and return true only when something changed; false
     * stops the upload.
     */
    public interface StateChange {
        boolean run();
    }

    public Section addSectionAppend(Section section, boolean trackEvent, boolean andSync, String navFrom, String adMetric, String method, boolean transformMethod) {
        // -1 makes insertSection place the section at index 1, just after cover stories.
        return insertSection(section, -1, true, trackEvent, andSync, navFrom, adMetric, method, transformMethod);
    }

    public boolean hasAccountForService(String service) {
        return findAccountByService(service) != null;
    }

    /**
     * labelResId is the string resource shown to the user for the hide.
     */
    @Deprecated
    public abstract static class HideEvent extends EventBus.Event<HideEvent.HideEventType> {
        public enum HideEventType {ITEM_HIDDEN, SOURCE_MUTED}

        public final int labelResId;

        public HideEvent(HideEventType type, int labelResId) {
            super(type);
            this.labelResId = labelResId;
        }
    }

    public static class HiddenItemEvent extends HideEvent {
        public final FeedItem item;

        /**
         * Used for a single hidden item; hideItem and hideSourceUrl post it.
         */
        public HiddenItemEvent(FeedItem item, int labelResId) {
            super(HideEventType.ITEM_HIDDEN, labelResId);
            this.item = item;
        }
    }

    public static class SourceMutedEvent extends HideEvent {
        /**
         * Carries no item because a mute covers many items.
         */
        public SourceMutedEvent(int labelResId) {
            super(HideEventType.SOURCE_MUTED, labelResId);
        }
    }

    public enum FeedbackReason {
        FLAGGED_ITEM, DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, MUTED_ITEM, UNMUTED_SOURCE
    }

    public static class ItemFeedback extends EventBus.Event<FeedbackReason> {
        public final FeedItem item;

        /**
         * The reason is stored as the event type, which getReason reads back.
         */
        public ItemFeedback(FeedbackReason reason, FeedItem item) {
            super(reason);
            this.item = item;
        }

        public FeedbackReason getReason() {
            return getType();
        }
    }

    // ---- the names other classes use for the state and calls above

    public boolean isAnonymous() {
        // Anonymous here means no "flipboard" account, not no uid; isLoggedIn checks the uid
        // instead.
        return isFlipboardAccountMissing();
    }

    public boolean isLoggedIn() {
        return hasUid();
    }

    public boolean isNotLoggedIn() {
        return !hasUid();
    }

    /** The server config of the Flipboard service asks to hide like counts in social cards. */
    public boolean shouldHideLikes() {
        return FlipboardManager.getFlipboardManager().getConfigServiceOrDefault("flipboard").hideLikesInSocialCard;
    }

    /** The user chose to show their user name instead of their email address on their profile. */
    public boolean isEmailHidden() {
        // The preference key includes the uid, so each user on the device keeps their own setting.
        return prefs.getBoolean("hide_email_" + userId, false);
    }

    public void setEmailHidden(boolean hidden) {
        prefs.edit().putBoolean("hide_email_" + userId, hidden).apply();
    }

    /** The user chose to hide their follower count on their profile. */
    public boolean isFollowersHidden() {
        // The preference key includes the uid, like the email setting.
        return prefs.getBoolean("hide_followers_" + userId, false);
    }

    public void setFollowersHidden(boolean hidden) {
        prefs.edit().putBoolean("hide_followers_" + userId, hidden).apply();
    }

    /** The id the people-to-follow screen lists followings for: this user's. */
    public String getSectionLink() {
        return userId;
    }

    /** The user can read but not act (like, comment) until a Flipboard account exists. */
    public boolean isReadOnly() {
        return isFlipboardAccountMissing();
    }

    public boolean isReady() {
        // Ready means a user state is cached, loaded or synced.
        return hasUserState();
    }

    public Section getSectionById(String remoteId) {
        return findSectionById(remoteId);
    }

    public Section getSectionById(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        // Unlike getSectionById(String), this variant creates an unfollowed section when none is
        // found.
        return getOrCreateSection(remoteId, feedType, title, service, imageUrl, isPrivate);
    }

    public Section getSection(String remoteId) {
        return findSectionById(remoteId);
    }

    public Section findSectionByRemoteId(String remoteId) {
        return findSectionById(remoteId);
    }

    public Section findSectionByLink(FeedSectionLink link) {
        // A null link returns null instead of failing.
        return link == null ? null : findSectionById(link.remoteid);
    }

    public Section sectionForLink(FeedSectionLink link) {
        return getOrAddSectionFromFeedLink(link);
    }

    public Section getSectionFromLink(FeedSectionLink link) {
        return getOrAddSectionFromFeedLink(link);
    }

    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        // Same lookup and creation rule as getOrAddSection.
        Section section = findSectionById(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, isPrivate);
            addHiddenSection(section);
        }
        return section;
    }

    public Section getHomeSection() {
        return getCoverStories();
    }

    public Account getAccount(String service) {
        return findAccountByService(service);
    }

    public Account getAccountByService(String service) {
        return findAccountByService(service);
    }

    public boolean isServiceLoggedIn(String service) {
        return findAccountByService(service) != null;
    }

    public boolean isServiceKnown(String service) {
        return app.isServiceKnown(service);
    }

    public boolean hasEmail() {
        return hasFlipboardUsername();
    }

    public boolean hasVerifiedEmail() {
        return isFlipboardEmailConfirmed();
    }

    /** The partner (briefing) variant of the app. */
    public boolean isBriefingEnabled() {
        return FlipboardManager.isBoxerBuild;
    }

    public boolean isBriefingPlus() {
        return FlipboardManager.isBoxerBuild;
    }

    public boolean isInternalUser() {
        // Delegates to FlipboardManager's internal package check.
        return app.hasInternalPackage();
    }

    public boolean isPrivate() {
        return privateProfile;
    }

    public Magazine findMagazine(String magazineTarget) {
        return findMagazineTarget(magazineTarget);
    }

    public void saveMagazine(Magazine magazine) {
        updateMagazine(magazine);
    }

    public boolean isContributorOf(Section section) {
        return isContributorSection(section);
    }

    public boolean isHidden(FeedItem item, boolean checkAuthor) {
        return isItemHidden(item, checkAuthor);
    }

    public boolean shouldHideItem(FeedItem item, boolean checkAuthor) {
        return isItemHidden(item, checkAuthor);
    }

    public void setUnreadCount(int count) {
        setUnreadNotificationCount(count);
    }

    public Map<String, Boolean> getSubscriptionStates() {
        return getPushNotificationSettings();
    }

    public void saveSubscriptionStates(Map<String, Boolean> states) {
        setPushNotificationSettings(states);
    }

    public void updateServices(List<UserService> myServices) {
        syncServices(myServices);
    }

    public void persistSection(Section section) {
        saveSection(section);
    }

    /** Fetches the user's state from the server again. */
    public void refresh() {
        syncDown();
    }

    public Section addSectionWithOptions(Section section, boolean trackEvent, boolean persist, String navFrom, String adMetric, Ad ad, String method) {
        return addSectionAndFollow(section, trackEvent, persist, navFrom, adMetric, ad, method);
    }

    public void followSection(Section section, boolean trackEvent, boolean persist, String navFrom, String adMetric, Ad ad, String method, Function1<Section, Unit> callback) {
        addSectionAsync(section, trackEvent, persist, navFrom, adMetric, ad, method, callback);
    }

    public void addSectionFollowed(Section section, boolean trackEvent, boolean persist, String navFrom, String adMetric, Ad ad, String method, Function1<Section, Unit> callback) {
        addSectionAsync(section, trackEvent, persist, navFrom, adMetric, ad, method, callback);
    }

    /** Stops following the section a link points to. */
    public void removeSectionLink(FeedSectionLink link) {
        Section section = findSectionByLink(link);
        if (section != null) {
            unfollowSectionSimple(section, true, null, null, null);
        }
    }

    public boolean canEditSection(Section section) {
        // Only magazines are editable, and only by their owner or a contributor.
        return section != null && section.isMagazine() && (section.isOwnedBy(this) || isContributorSection(section));
    }

    /** Sends the user's changed sections to the server now rather than after the usual delay. */
    public void updateSections() {
        // Despite the name this only resends an unsent state at once; it does not edit sections.
        resyncIfNeeded();
    }

    public boolean hasCompletedOnboarding() {
        // Cover stories alone counts, so this is true as soon as the list is loaded.
        return hasSections();
    }

    public void syncUser(FlapClient.ResultCallback callback) {
        refreshUserInfo(callback);
    }

    /** The bus of items hidden or sources muted. */
    public EventBus<HideEvent, HideEvent.HideEventType> getHiddenItemBus() {
        return hideEventBus;
    }

    public EventBus<HideEvent, HideEvent.HideEventType> getItemFlagBus() {
        return hideEventBus;
    }

    public EventBus<ItemFeedback, FeedbackReason> getFeedbackBus() {
        return itemFeedbackBus;
    }

    public void updateMagazine(Magazine updatedMagazine) {
        // The first magazine with the same target is replaced in place; the update is posted even
        // when nothing matched.
        for (int i = 0, l = magazines.size(); i < l; i++) {
            Magazine magazine = magazines.get(i);
            if (magazine.magazineTarget.equals(updatedMagazine.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, updatedMagazine);
                break;
            }
        }
        sectionEvents.post(new UserScopedImpl(UserSession.this));
    }

    public boolean isOwnMagazineSection(Section section) {
        if (!section.isMagazine()) {
            return false;
        }
        // May start a magazine fetch when the list is not loaded, and then returns false this
        // time.
        Magazine magazine = findMagazineTarget(section.getMeta().getMagazineTarget());
        return magazine != null && this.userId.equals(magazine.author.userid);
    }

    public void updateLastRefresh() {
        // Kept in milliseconds in memory and in seconds in the database, matching loadUserState's
        // conversion back.
        lastRefresh = System.currentTimeMillis();
        app.queryTableInternal("userstate", true, new DatabaseHandler() {
            @Override
            public void execute() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", lastRefresh / 1000);
                updateRows(cv, "uid = ?", new String[]{userId});
            }
        });
    }
}
