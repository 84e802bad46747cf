/*
 * Builds server request URLs and runs single server calls (magazine edits, read marks, likes,
 * shares, follow lists, section lists) as background tasks that report back through callbacks. A
 * public entry method creates a FlapTask subclass, stores its arguments in fields and calls start.
 * start schedules execute on an RxJava IO thread, so the entry method returns at once and
 * callbacks fire off the caller's thread. execute composes a URL with buildUrl, whose shared query
 * parameters come from the global manager, locale settings and feature switches, then hands it to
 * sendRequest or runs its own OkHttp call. Most responses are decoded by BinaryDecoder into a map
 * whose "success" flag decides between onSuccess and onError; FlapRequestTask instead retries
 * server errors and can decode into a FlintObject.
 */
package flipboard.service;

import android.content.Context;

import serialization.BinaryDecoder;
import app.util.AgentInfoHolder;
import app.util3.HashUtils;
import app.util.StringFormatter;
import app.util.StringUtils;
import app.util.UrlEncoder;
import app.experiments.ExperimentsManager;
import app.ngl.FeatureSwitches;
import flipboard.model.AdMetricValues;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SectionListResult;
import flipboard.util.FlipLog;
import app.ads2.SnackbarHelper;
import app.di.LocaleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlapClient {
    public static final FlipLog log = FlipLog.getLog("flap");

    /**
     * Application context, used for the User-Agent lookup in FlapRequestTask.execute.
     */
    final Context context;
    /**
     * Server root read once from BaseUrlSettings in the constructor. buildUrl prefixes every
     * endpoint with this stored copy, and nothing here assigns it again.
     */
    private String baseUrl;
    /**
     * Manager captured at construction and used for the udid and tuuid query values; the other
     * lookups fetch the manager again on each call.
     */
    private final FlipboardManager app = FlipboardManager.getFlipboardManager();
    public final String deviceId;

    /**
     * Delegates to the Context constructor, passing the manager's application context.
     */
    FlapClient() {
        this(FlipboardManager.getFlipboardManager().getAppContext());
    }

    FlapClient(Context context) {
        this.context = context;
        this.deviceId = FlipboardManager.getFlipboardManager().getDeviceType();
        this.baseUrl = BaseUrlSettings.getBaseUrl();
    }

    /**
     * Appends name/value pairs from a flat varargs array to sb as "&name=value" and returns the
     * whole string. A Boolean in a name slot guards the pair after it: FALSE skips that pair, and
     * TRUE takes the next entry as the name. A null value drops its pair, and an array or List
     * value repeats the name once per element. Only values are URL-encoded; names go in raw.
     * Example: ("a", 1, false, "b", 2, true, "c", null, "d", List.of(3, 4)) appends
     * "&a=1&d=3&d=4".
     */
    private String appendParams(StringBuilder sb, Object... params) {
        for (int i = 0; i < params.length;) {
            Object name = params[i++];
            if (name instanceof Boolean) {
                // i already points past the guard, so adding 2 skips exactly the guarded name and
                // its value.
                if (Boolean.FALSE.equals(name)) {
                    // skip if condition is false
                    i += 2;
                    continue;
                } else {
                    // For a TRUE guard the real name is the entry after it, and the value is then
                    // read as usual.
                    name = params[i++];
                }
            }
            Object value = params[i++];
            // Null values leave no trace in the query, which makes a parameter optional. For
            // example, a null pageKey or service is simply omitted.
            if (value == null) {
                continue;
            }
            // Each element is converted with toString and encoded separately, giving repeated keys
            // such as "&email=h1&email=h2".
            if (value instanceof Object[]) {
                for (Object v : (Object[]) value) {
                    sb.append("&").append(name).append('=').append(UrlEncoder.encode(v.toString()));
                }
            } else if (value instanceof List) {
                for (Object v : (List<Object>) value) {
                    sb.append("&").append(name).append('=').append(UrlEncoder.encode(v.toString()));
                }
            } else {
                // Booleans and numbers in a value slot land here and are written through toString,
                // e.g. "&subscribe=true".
                sb.append("&").append(name).append('=').append(UrlEncoder.encode(value.toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Starts the delete on a background thread and returns the task at once; the outcome arrives
     * later through callback.
     */
    public DeleteMagazineTask deleteMagazine(UserSession account, String magazineId, ResultCallback<Map<String, Object>> callback) {
        DeleteMagazineTask t = new DeleteMagazineTask(account);
        return t.runDelete(magazineId, callback);
    }

    public FetchUrlTask fetchUrl(UserSession account, String url) {
        FetchUrlTask t = new FetchUrlTask(account);
        // skipDefaults makes FlapRequestTask send the bare URL, with no form Content-Type header
        // and no ab_test form body.
        t.skipDefaults = true;
        // FetchUrlTask is built with parseResponse false, so the body is never decoded.
        return t.runFetch(url);
    }

    /**
     * subsectionMethodName becomes the URL path of the list request. pageKey selects the page and
     * is omitted when null.
     */
    public void fetchSectionList(UserSession account, ConfigService service, String pageKey, SectionListCallback callback) {
        FetchListTask task = new FetchListTask(account);
        task.runFetchList(service.subsectionMethodName, pageKey, callback);
    }

    /**
     * Builds the full server URL from the base URL, the endpoint, and "/" plus the numeric user
     * id. Next come fixed query parameters for user, device, app version, languages and screen
     * density, then jobid, an optional variant flag, and finally the caller's params through
     * appendParams. With a null account the id is 0 in both the path and userid, e.g. base +
     * "/v1/social/like/0?userid=0&udid=...". Task execute methods call it on the IO thread; the
     * public build helpers call it on the caller's thread.
     */
    public String buildUrl(String endpoint, UserSession account, Object... params) {
        // Three locale values are sent: lang is the device's default language, locale is the
        // effective locale from LocaleManager, and locale_cg is the content guide locale.
        String locale = LocaleManager.getEffectiveLocale();
        String cgLocale = ContentGuideStore.getLocale();
        String jobId = FlipboardManager.getFlipboardManager().getNetworkManager().getJobId();
        String appLocale = Locale.getDefault().getLanguage();
        // Picks the app query value from the manager's build flag.
        String appString = FlipboardManager.getFlipboardManager().isBoxerBuild() ? "briefingplus" : "flipboard";

        // A null account maps to 0 rather than failing, so anonymous URLs can still be built.
        String userId = String.valueOf(account == null ? 0 : account.userId);

        StringBuilder sb = new StringBuilder(128);
        // Only device, lang, locale and locale_cg are URL-encoded here; udid, tuuid, version and
        // app are inserted as returned. screensize takes the display density with one decimal
        // place.
        sb.append(baseUrl).append(endpoint).append("/").append(userId)
                .append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                        userId, app.getUdid(), app.getTuuid(), FlipboardManager.getFlipboardManager().getAccountService().getAppVersion(),
                        UrlEncoder.encode(FlipboardManager.getFlipboardManager().getAccountService().getDeviceInfo()), UrlEncoder.encode(appLocale), UrlEncoder.encode(locale), FlipboardManager.getFlipboardManager().getDisplayDensity(),
                        UrlEncoder.encode(cgLocale), appString));
        // jobid comes from the network manager and is added to every URL. A null job id is
        // formatted by %s as the text "null".
        sb.append(String.format("&jobid=%s", jobId));
        // The switch is read on every call, so a change takes effect on the next URL built.
        if (FeatureSwitches.INSTANCE.isNglVariantEnabled()) {
            sb.append("&variant=ngl");
        }
        // Caller params are appended last, after all fixed parameters.
        return appendParams(sb, params);
    }

    /**
     * Maps each follow-list variant to its server path. FollowListTask passes the chosen
     * constant's endpoint to buildUrl.
     */
    public enum FollowEndpoint {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Always acts for the manager's current user, not a caller-supplied session. A null or empty
     * service keeps the task's default.
     */
    public void fetchFollowList(String userid, String pageKey, FollowEndpoint endpoint, boolean showStaffPicks, String service, ResultCallback<Map<String, Object>> callback) {
        FollowListTask task = new FollowListTask(FlipboardManager.getFlipboardManager().getCurrentUser());
        task.runFollowList(userid, pageKey, endpoint, showStaffPicks, service, callback);
    }
 
    /**
     * Adds loginService=service and "<service>_host"=action. For example, service "abc" with
     * action "x" gives "&loginService=abc&abc_host=x". service must be non-null because concat is
     * called on it; a null action just drops the second pair.
     */
    public String buildLoginServiceUrl(UserSession account, String service, String action) {
        return buildUrl("/v1/users/services", account,
                "loginService", service,
                service.concat("_host"), action);
    }

    /**
     * The literal true sits in a value slot, so it is written as "&subscribe=true" and not read as
     * a guard.
     */
    public String buildSubscribeUrl(UserSession account, String service) {
        return buildUrl("/v1/users/services", account,
                "loginService", service,
                "subscribe", true);
    }

    /**
     * Joins action, device language, effective locale and app version with dashes, e.g.
     * "feed-en-<locale>-<version>". The key therefore differs whenever any of these differ.
     */
    public String buildCacheKey(String action) {
        String locale = LocaleManager.getEffectiveLocale();

        return action + "-" + Locale.getDefault().getLanguage() + "-" + locale + "-" + FlipboardManager.getFlipboardManager().getAccountService().getAppVersion();
    }

    /**
     * The addresses are not sent as typed; FollowListTask hashes each one before it goes into the
     * URL.
     */
    public void fetchSuggestedFromEmail(String userid, List<String> emailAddresses, String service, ResultCallback<Map<String, Object>> callback) {
        FollowListTask task = new FollowListTask(FlipboardManager.getFlipboardManager().getCurrentUser());
        task.runSuggestedFromEmail(userid, emailAddresses, service, callback);
    }

    /**
     * Unlike buildUrl, uses endpoint as given, with no base URL and no user id path segment. It
     * sends a shorter fixed set, with no locale_cg, app, jobid or variant. account must be
     * non-null because its missing-account check is called.
     */
    public String buildUserUrl(String endpoint, UserSession account, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(endpoint);
        String locale = LocaleManager.getEffectiveLocale();
        String appLocale = Locale.getDefault().getLanguage();
        sb.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                app.getUdid(), app.getTuuid(),
                FlipboardManager.getFlipboardManager().getAccountService().getAppVersion(), UrlEncoder.encode(FlipboardManager.getFlipboardManager().getAccountService().getDeviceInfo()), UrlEncoder.encode(appLocale), UrlEncoder.encode(locale), 
                FlipboardManager.getFlipboardManager().getDisplayDensity()));
        // userid is added only when the account is not marked missing; otherwise the URL carries
        // no user id.
        if (!account.isFlipboardAccountMissing()) {
            sb.append("&userid=").append(account.userId);
        }
        return appendParams(sb, params);
    }

    /**
     * Base for one-shot background requests. A subclass stores its inputs in fields, then start
     * runs execute off the caller's thread.
     */
    public static abstract class FlapTask {
        /**
         * Session fixed at construction; execute reads it when building URLs.
         */
        final UserSession account;

        protected FlapTask(UserSession account) {
            this(account, false);
        }

        /**
         * Runs on the IO thread scheduled by start; implementations make their blocking network
         * call here.
         */
        protected abstract void execute();

        protected FlapTask(UserSession account, boolean singleThread) {
            this.account = account;
        }

        /**
         * Wraps this task in an RxJava Observable subscribed on the io scheduler, so execute runs
         * on an IO pool thread and start returns immediately. Callbacks therefore fire on that
         * thread, not the caller's. Each call to start schedules another execute.
         */
        public void start() {
            io.reactivex.rxjava3.core.Observable.just(this).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new rx.ObserverAdapter<FlapTask>() {
                @Override
                public void onValue(FlapTask ot) {
                    execute();
                }});
        }
    }

    /**
     * Receives the outcome of one request. Both methods are called from the background thread that
     * ran the task.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    /**
     * Shared request path for the sendRequest-based tasks. It executes url synchronously on the
     * current thread, then decodes the body into a map. A non-200 status, a null map, a false or
     * absent "success" flag, or an IOException each lead to onError; only success true reaches
     * onSuccess.
     */
    void postAndParse(ResultCallback<Map<String, Object>> callback, String url, FlapTask sender, boolean append) {
        okhttp3.Response r = null;
        try {
            // Only a form Content-Type header is set here; no request body is attached.
            okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            r = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();
            // Any status other than 200, including other 2xx codes, counts as a failure, and the
            // body is not read.
            if (r.code() != 200) {
                callback.onError("Unexpected response from flap: " + r.message());
                return;
            }
            Map<String, Object> map = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(r), Map.class);
            if (map != null) {
                // A missing "success" key defaults to false, so such a response is reported as an
                // error.
                boolean success = StringUtils.getBoolean(map, "success", false);
                if (success) {
                    callback.onSuccess(map);
                } else {
                    // errormessage may be absent, in which case onError receives null.
                    callback.onError(StringUtils.getString(map, "errormessage", null));
                }
            } else {
                callback.onError("Unexpected null response for: " + url);
            }

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions leave execute uncaught.
            log.error(e);
            callback.onError("unexpected exception: " + e);
        } finally {
            // r stays null if the call threw before returning, so the check prevents a
            // NullPointerException while closing.
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Thin wrapper the task classes use; append is always false.
     */
    void sendRequest(ResultCallback<Map<String, Object>> callback, String url, FlapTask sender) {
        postAndParse(callback, url, sender, false);
    }

    /**
     * Deletes a magazine, given as the target parameter, through the curator destroy endpoint.
     */
    public class DeleteMagazineTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;

        DeleteMagazineTask(UserSession account) {
            super(account);
        }

        /**
         * Inputs are stored before start so they are set when execute reads them on the IO thread.
         */
        public DeleteMagazineTask runDelete(String magazineId, ResultCallback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // magazineId is sent as target; a null id drops the parameter.
            String url = buildUrl("/v1/curator/destroyMagazine", account,
                    "target", magazineId);
            log.debug("flap.deleteMagazine: url=%s", url);
            sendRequest(callback, url, this);
        }
    }

    /**
     * Sets or clears a magazine's cover through the editMagazine endpoint, using repeated key and
     * value parameters.
     */
    private class EditMagazineCoverTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private FeedItem coverItem;

        EditMagazineCoverTask(UserSession account) {
            super(account);
        }

        /**
         * A null item is allowed and makes execute clear the cover.
         */
        public EditMagazineCoverTask runSetCover(String magazineId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.coverItem = item;
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            final String url;
            // Clearing sends key=coverItemId with an empty value.
            if (coverItem == null) {
                url = buildUrl("/v1/curator/editMagazine", account,
                        "target", magazineId,
                        "key", "coverItemId",
                        "value", "");
            } else {
                String coverImageUrl = coverItem.getImageUrl();
                // Guarded pairs add the imageURL key and its value only when the item has an
                // image. With image "u" and id "7" the query carries
                // "&key=coverItemId&key=imageURL&value=7&value=u". Without an image both guards
                // are false, leaving "&key=coverItemId&value=7".
                url = buildUrl("/v1/curator/editMagazine", account,
                        "target", magazineId,
                        "key", "coverItemId",
                        coverImageUrl != null, "key", "imageURL",
                        "value", coverItem.getId(),
                        coverImageUrl != null, "value", coverImageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            sendRequest(callback, url, this);
        }
    }

    public void setMagazineCover(UserSession account, String magazineId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        EditMagazineCoverTask task = new EditMagazineCoverTask(account);
        task.runSetCover(magazineId, item, callback);
    }

    /**
     * An empty collection starts no task and never calls the callback.
     */
    public void markItemsRead(UserSession account, String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            MarkItemsTask task = new MarkItemsTask(account);
            task.runRead(sectionId, service, items, callback);
        }
    }

    /**
     * Same as markItemsRead but without a service, so the service parameter is omitted.
     */
    public void markItemsUnread(UserSession account, String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            MarkItemsTask task = new MarkItemsTask(account);
            task.runUnread(sectionId, items, callback);
        }
    }

    /**
     * Marks items read or unread. action picks the /v1/social path, the query carries section and
     * service, and item ids go in a form POST body.
     */
    private class MarkItemsTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        String action;
        String sectionId;
        String service;
        Collection<FeedItem> items;

        MarkItemsTask(UserSession account) {
            super(account);
        }

        public void runRead(String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            start();
        }

        public void runUnread(String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            start();
        }

        @Override
        protected void execute() {
            String getUrl = buildUrl("/v1/social/" + action, account,
                    "sectionid", sectionId,
                    "service", service);

            StringBuilder postBuilder = new StringBuilder();
            // Builds "oid=a&oid=b" for items with ids a and b; the separator is added only between
            // entries.
            if (items != null) {
                for (FeedItem item : items) {
                    if (postBuilder.length() > 0) {
                        postBuilder.append("&");
                    }
                    postBuilder.append("oid=").append(UrlEncoder.encode(item.getId()));
                }
            }
            String postBody = postBuilder.toString();

            log.debug("flap.%s: url=%s?%s", action, getUrl, postBody);
            okhttp3.Response response = null;
            try {
                // Unlike postAndParse, this request sends the body as a POST with the form media
                // type.
                okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(getUrl).post(okhttp3.RequestBody.create(postBody.getBytes(), okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")));
                response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), Map.class);
                    if (map != null) {
                        boolean success = StringUtils.getBoolean(map, "success", false);
                        if (success) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(StringUtils.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // An IOException reports only its message, which may be null, and is not logged.
                callback.onError(e.getMessage());
            } finally {
                // Dropping the callback after delivery leaves the task holding no reference to the
                // caller.
                callback = null;
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * Returns the started task at once. item must be non-null because its title, id and source URL
     * are read immediately.
     */
    public RemoveItemTask removeItemFromMagazine(UserSession account, String magazineId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        RemoveItemTask t = new RemoveItemTask(account);
        return t.runRemoveItem(magazineId, item, callback);
    }

    public class RemoveItemTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private String itemUrl;
        private String itemId;

        RemoveItemTask(UserSession account) {
            super(account);
        }

        public RemoveItemTask runRemoveItem(String magazineId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // Sends the item's source URL, its id as oid and the magazine as target; null values
            // are omitted.
            String url = buildUrl("/v1/social/destroy", account,
                    "url", itemUrl,
                    "oid", itemId,
                    "target", magazineId);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            sendRequest(callback, url, this);
        }
    }

    /**
     * Always acts for the manager's current user.
     */
    public void removeContributor(String magazineId, String contributorId, ResultCallback<Map<String, Object>> callback) {
        RemoveContributorTask t = new RemoveContributorTask(FlipboardManager.getFlipboardManager().getCurrentUser());
        t.runRemoveContributor(magazineId, contributorId, callback);
    }

    private class RemoveContributorTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private String contributorId;

        RemoveContributorTask(UserSession account) {
            super(account);
        }

        public RemoveContributorTask runRemoveContributor(String magazineId, String contributorId, ResultCallback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // contributorid names the contributor removed from the magazine given as target.
            String url = buildUrl("/v1/curator/removeContributor", account,
                    "target", magazineId,
                    "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            sendRequest(callback, url, this);
        }
    }

    /**
     * callback may be null; the task then makes the request and discards the result.
     */
    public void removeService(UserSession account, String service, ResultCallback<Map<String, Object>> callback) {
        RemoveServiceTask t = new RemoveServiceTask(account);
        t.runRemoveService(service, callback);
    }

    private class RemoveServiceTask extends FlapTask {
        String serviceName;
        ResultCallback<Map<String, Object>> callback;

        RemoveServiceTask(UserSession account) {
            super(account);
        }

        public RemoveServiceTask runRemoveService(String service, ResultCallback<Map<String, Object>> callback) {
            this.serviceName = service;
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/flipboard/removeService", account, "service", serviceName);
            log.debug("Flap removeService: %s", url);
            okhttp3.Response response = null;
            try {
                okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                // The null check lets removeService run without a callback, and the response is
                // still closed in finally.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> map = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), Map.class);
                        if (map != null) {
                            boolean success = StringUtils.getBoolean(map, "success", false);
                            if (success) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(StringUtils.getString(map, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                log.error(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Clears the callback once the outcome has been handled.
                callback = null;
                if (response != null) {
                    response.close();
                }
            }
       }
    }

    public void shareItem(UserSession account, Section section, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        ShareItemTask t = new ShareItemTask(account, section, item);
        t.runShare(callback);
    }

    private class ShareItemTask extends FlapTask {
        final FeedItem item;
        ResultCallback<Map<String, Object>> callback;

        ShareItemTask(UserSession account, Section section, FeedItem item) {
            super(account);
            this.item = item;
        }

        public ShareItemTask runShare(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // item supplies the social activity id and service that identify what is shared.
            String url = buildUrl("/v1/social/share", account,
                    "oid", item.getSocialActivityId(),
                    "service", item.getService());

            log.debug("flap.share: url=%s", url);
            okhttp3.Response response = null;
            try {
                okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), Map.class);
                    if (map != null) {
                        boolean success = StringUtils.getBoolean(map, "success", false);
                        if (success) {
                            // On success, items with ad metric values log their share flag before
                            // the callback fires. A failed share logs nothing.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                FeedAdManager.logAdMetricFlag(adMetricValues.getShare(), null, false, false);
                            }

                            callback.onSuccess(map);
                        } else {
                            callback.onError(StringUtils.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Clears the callback after delivery, as the other tasks do.
                callback = null;
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * listener is a ServiceReloginHandler rather than a ResultCallback because a failed like can
     * ask for the service to be reconnected.
     */
    public void likeItem(UserSession account, boolean isLike, Section section, FeedItem item, final ServiceReloginHandler listener) {
        LikeItemTask t = new LikeItemTask(account, section, item);
        t.runLikeItem(isLike, listener);
    }

    /**
     * Fetches follow suggestions. Either runFollowList or runSuggestedFromEmail fills the fields,
     * and execute builds one URL from whichever are set.
     */
    private class FollowListTask extends FlapTask {
        ResultCallback<Map<String, Object>> callback;
        public FollowEndpoint endpoint;
        public String pageKey;
        public boolean showStaffPicks;
        /**
         * Default service, kept when the caller passes a null or empty name.
         */
        public String service = "flipboard";
        public String serviceUserId;
        public List<String> emails;

        FollowListTask(UserSession account) {
            super(account);
        }

        public void runFollowList(String userid, String pageKey, FollowEndpoint endpoint, boolean showStaffPicks, String serviceName, ResultCallback<Map<String, Object>> callback) {
            this.serviceUserId = userid;
            this.pageKey = pageKey;
            this.endpoint = endpoint;
            this.showStaffPicks = showStaffPicks;
            if (!StringUtils.isNullOrEmpty(serviceName)) {
                this.service = serviceName;
            }
            this.callback = callback;
            start();
        }

        /**
         * Fixes the endpoint to SUGGESTED_FOLLOWERS_FROM_EMAIL; pageKey stays null and
         * showStaffPicks stays false.
         */
        public void runSuggestedFromEmail(String userid, List<String> emailAddresses, String serviceName, ResultCallback<Map<String, Object>> callback) {
            this.serviceUserId = userid;
            this.emails = emailAddresses;
            this.endpoint = FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!StringUtils.isNullOrEmpty(serviceName)) {
                this.service = serviceName;
            }
            this.callback = callback;
            start();
        }

        @Override
        protected void execute() {
            // Null emails leave emailHashes null, so no email parameter is sent. An empty list
            // gives an empty hash list, which adds nothing either.
            List<String> emailHashes = null;
            if (this.emails != null) {
                emailHashes = new ArrayList<>();
                for (String email : this.emails) {
                    // Each address is lowercased and given a fixed suffix before SHA-1 hashing, so
                    // different casings of one address give the same hash.
                    String emailHash = HashUtils.sha1(email.toLowerCase() + "friend");
                    emailHashes.add(emailHash);
                }
            }
            // showStaffPicks is a primitive boolean in a value slot, so it is always sent, e.g.
            // "&showStaffPicks=false". A null pageKey, service user id or hash list is omitted.
            String url = buildUrl(this.endpoint.endpoint, account,
                    "pageKey", this.pageKey,
                    "service", this.service,
                    "serviceUserid", this.serviceUserId,
                    "email", emailHashes,
                    "showStaffPicks", this.showStaffPicks);
            
            log.debug("flap.followList: url=%s", url);
            sendRequest(callback, url, this);
        }
    }

    /**
     * Likes or unlikes an item by its social activity id, and tells a relogin request apart from
     * other failures.
     */
    private class LikeItemTask extends FlapTask {
        final FeedItem item;
        ServiceReloginHandler listener;
        boolean isLike;

        LikeItemTask(UserSession account, Section section, FeedItem item) {
            super(account);
            this.item = item;
        }

        public LikeItemTask runLikeItem(boolean isLike, ServiceReloginHandler listener) {
            this.isLike = isLike;
            this.listener = listener;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // isLike picks both the endpoint path and the log label.
            String action = isLike ? "like" : "unlike";
            String url = buildUrl("/v1/social/" + action, account,
                    "oid", item.getSocialActivityId());
            log.debug("flap.%s: url=%s", action, url);
            okhttp3.Response response = null;
            try {
                okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();

                if (response.code() == 200) {
                    Map<String, Object> map = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), Map.class);
                    if (map != null) {
                        boolean success = StringUtils.getBoolean(map, "success", false);
                        if (success) {
                            listener.onSuccess(map);
                        } else {
                            String errorAction = StringUtils.getString(map, "action", null);
                            String errorMessage = StringUtils.getString(map, "errormessage", null);
                            if (errorMessage != null) {
                                // The relogin prompt needs both action "relogin" and an
                                // errormessage. A relogin action without a message falls through
                                // to the generic error below.
                                if (errorAction != null && errorAction.equals("relogin")) {
                                    listener.showServiceRelogin(StringUtils.getString(map, "service", null), errorMessage);
                                } else {
                                    listener.onError(StringUtils.getString(map, "errormessage", null));
                                }
                            } else {
                                listener.onError("Unexpected response from flap: no error message");
                            }
                        }
                    } else {
                        listener.onError("Unexpected null response from flap");
                    }
                } else {
                    listener.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.error(e);
                listener.onError("unexpected exception: " + e);
            } finally {
                // listener is cleared after delivery.
                listener = null;
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * Base for requests that retry server errors and can decode the body into a FlintObject.
     * Subclasses supply getUrl and may override onParsed and onError, which do nothing by default.
     * Results reach the caller only through those hooks.
     */
    public abstract class FlapRequestTask extends FlapTask {
        private final boolean parseResponse;
        /**
         * Set before start to send the URL bare; execute reads it on each loop pass.
         */
        public boolean skipDefaults = false;
        FlapRequestTask(UserSession account, boolean parseResponse) {
            super(account);
            this.parseResponse = parseResponse;
        }

        protected abstract String getUrl();

        protected void onParsed(FlintObject response) {
        }

        protected void onError(String error) {
            
        }

        @Override
        protected void execute() {
            String url = getUrl();
            try {
                int delay = 1000;
                int attempt = 1;
                while (true) {
                    log.debug("URL %s", url);
                    okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url);
                    // With defaults on, the form header is always set. The ab_test body, and with
                    // it the POST method, is added only when experiments exist.
                    if (!this.skipDefaults) {
                        request.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                        String experimentNames = ExperimentsManager.getAllExperiments();
                        if (!StringUtils.isNullOrEmpty(experimentNames)) {
                            // The comma-separated experiment list becomes one ab_test field per
                            // name, e.g. "a,b" gives ab_test=a and ab_test=b.
                            String[] experiments = experimentNames.split(",");
                            for (String experiment : experiments) {
                                formBuilder.add("ab_test", experiment);
                            }
                            request.post(formBuilder.build());
                        }
                    }

                    // The user agent is looked up again on every attempt and sanitised before it
                    // is used as a header value.
                    String userAgent = AgentInfoHolder.getAgentInfo(context).first;
                    if (userAgent != null) {
                        request.header("User-Agent", SnackbarHelper.sanitizeHeaderValue(userAgent));
                    }

                    okhttp3.Response response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();
                    // After this increment attempt is the number of requests sent plus one. Trace:
                    // a first 5xx leaves attempt at 2 and sleeps 1000 ms; a second leaves 3 and
                    // sleeps 2000 ms. A third 5xx leaves 4, is not retried, and reaches the
                    // non-200 error, so at most three requests go out.
                    attempt++;
                    try {
                        // server errors are retried up to twice, doubling the wait each time
                        if (response.code() >= 500 && response.code() < 600 && attempt <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", attempt, delay, url);
                                Thread.sleep(delay);
                                delay *= 2;
                            } catch (Throwable t) {
                                // An interrupted sleep is logged, and the loop still retries
                                // without waiting the full delay.
                                try { FlipLog.MAIN.warn(t); } catch (Throwable t2) { }
                            }
                            // continue still runs the finally block, so each failed response is
                            // closed before the next attempt.
                            continue;
                        }
                        if (response.code() != 200) {
                            onError("Unexpected response: " + response.message());
                            return;
                        }
                        // With parseResponse false, a 200 ends the task and no hook is called.
                        if (this.parseResponse) {
                            FlintObject obj = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), FlintObject.class);
                            if (obj != null) {
                                onParsed(obj);
                            } else {
                                onError("Unexpected null response from " + url);
                            }
                        }
                        return;
                    } finally {
                        response.close();
                    }
                }
            } catch (Exception e) {
                // Catches any exception, including decoding and runtime failures, and reports it
                // through onError.
                log.error(e);
                onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * Plain URL fetch with no decoding. onParsed and onError keep their empty defaults here, so
     * the caller gets no result, and only exceptions are logged.
     */
    public class FetchUrlTask extends FlapRequestTask {
        String url;

        FetchUrlTask(UserSession account) {
            super(account, false);
        }

        @Override
        protected String getUrl() {
            return url;
        }

        public FetchUrlTask runFetch(String url) {
            this.url = url;
            start();
            return this;
        }
    }

    /**
     * Callback type for FetchListTask, fixed to SectionListResult.
     */
    public interface SectionListCallback extends ResultCallback<SectionListResult> {
    }

    /**
     * Fetches one page of a section list from the endpoint named by listName.
     */
    private class FetchListTask extends FlapTask {
        SectionListCallback callback;
        String listName;
        String pageKey;

        FetchListTask(UserSession account) {
            super(account);
        }

        public FetchListTask runFetchList(String listName, String pageKey, SectionListCallback callback) {
            this.listName = listName;
            this.pageKey = pageKey;
            this.callback = callback;
            start();
            return this;
        }

        @Override
        protected void execute() {
            // The path is "/" + listName, so listName "lists" gives base + "/lists/<userid>?...".
            String url = buildUrl("/" + this.listName, account, "pageKey", this.pageKey);
            log.debug("flap.lists: url=%s", url);

            okhttp3.Response response = null;
            try {
                okhttp3.Request.Builder request = FlipboardManager.getFlipboardManager().getNetworkManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                response = FlipboardManager.getFlipboardManager().getNetworkManager().getHttpClient().newCall(request.build()).execute();


                if (response.code() == 200) {
                    // The decoded result goes to onSuccess with no success-flag or null check,
                    // unlike the map-based tasks.
                    SectionListResult result = BinaryDecoder.decode(FlipboardManager.getFlipboardManager().getNetworkManager().getResponseBody(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                // Clears the callback after delivery.
                callback = null;
                if (response != null) {
                    response.close();
                }
            }
        }
    }
}
