/*
 * Routes incoming links and intents to the app screen they name, running as a short-lived activity
 * that finishes right after dispatch. onCreate works out a navigation source string from a
 * notification bundle, a query parameter, an email campaign, an intent extra or an external
 * default, records it, then calls handleUrlInternal; the static handleUrl reaches the same method
 * for in-app callers. handleUrlInternal serves special intent actions first, then host-less links,
 * then web-domain paths, then short links through an asynchronous lengthening request, and finally
 * custom-scheme links, whose host picks a case in handleFlipboardHost. A false result means
 * nothing was opened, and onCreate then starts the launch activity instead.
 */
package flipboard.service;

import android.app.Activity;
import android.app.Notification;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ads2.BriefingLauncher;
import app.ads2.IntentLauncher;
import navigation.ShortUrlResolver;
import app.ads2.SignInManager;

import kotlin.jvm.functions.Function1;

import com.adjust.sdk.Adjust;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.TopicItem;
import flipboard.core.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.FlipLog.LogLevel;
import flipboard.util.SocialHelper;

import graphics.GraphicsSettings;

import app.notify.NotificationHelper;

import scheduler.MainThreadScheduler;

import net.ParsedUrl;

import rx.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.util.StringUtils;
import app.util.UrlEncoder;

import kotlin.Unit;

import app.util2.AndroidUtils;

/**
 * Handle urls for Flipboard.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Navigation source stored on the manager when a signed-out user opens a sign-in link path.
     */
    private static final String NAV_FROM_LOGIN_LINK = "login_link";

    /**
     * Takes the given url, parses it, and launches the corresponding action. Returns true if the url was handled.
     *
     * @param context the context to use when starting activities
     * @param url  the url to handle
     */
    public static boolean handleUrl(Context context, Uri url, String fromValue, Intent intent) {
        // Treats the caller as in-app: isInternal is passed as true, which the section case
        // forwards into the launched intent, and the opened-from flag is passed as false. A null
        // url is accepted and leads to the notifications screen, unless an intent action is served
        // first.
        return handleUrlInternal(context, url, fromValue, intent, true, false);
    }

    /**
     * Order matters: intent actions are checked before the url, so an action intent is served even
     * when its url would match something else. Each branch that opens a screen returns true, and
     * from onCreate a false result leads to the launch activity. The method calls itself once when
     * an email-campaign link carries a custom-scheme section url.
     */
    private static boolean handleUrlInternal(final Context context, Uri url, final String fromValue, Intent intent, boolean isInternal, boolean openedFromSeneca) {
        // Opaque uris such as mailto:x are rejected here, before any getQueryParameter call, which
        // throws on non-hierarchical uris.
        if (url != null && !url.isHierarchical()) {
            return false;
        }
        if (url != null) {
            // The raw link text is stored as the source before any routing, even for links that
            // end up unhandled.
            FlipboardManager.getFlipboardManager().setSource(url.toString());
        }
        FlipLog.log(LogLevel.DEBUG, "Handle url, app user id is %s, url is %s",  FlipLog.maskTail(5, FlipboardManager.getFlipboardManager().getCurrentUser().userId), url);

        // detect if this flipboard:// link was spawned by adjust click
        if (url != null && url.getQueryParameter("adjust_reftag") != null) {
            String deepLink = url.toString();
            // A link carrying adjust_reftag is logged as a deep-link entry by an existing user.
            // Routing then carries on as normal, so this event is added on top of the handling
            // below and does not replace it.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, deepLink)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user).submit();
        }

        if (intent != null) {
            // For the search action the query comes in the SearchManager.QUERY extra, not in the
            // url. During first launch search is not opened; a toast is shown and the launch
            // activity is brought forward instead, with CLEAR_TOP plus SINGLE_TOP reusing an
            // existing instance rather than stacking a new one.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                if (!FlipboardManager.getFlipboardManager().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, intent.getStringExtra(SearchManager.QUERY));
                } else {
                    AndroidUtils.showShortToast(context, context.getString(R.string.login_alert_generic_action_msg, context.getString(R.string.flipboard_app_title)));
                    Intent launchIntent = new Intent(context, LaunchActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launchIntent);
                }
                // Both paths count as handled, so onCreate does not start the launch activity a
                // second time.
                return true;
            }
            // The system's manage-network-usage action opens the data-usage settings screen.
            if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                FLPreferenceActivity.openScreen(context, FLPreferenceActivity.TargetScreen.ReduceDataUsage);
                return true;
            }
            // Needs both ACTION_MAIN and the notification-preferences category; either one alone
            // falls through to url handling.
            if (Intent.ACTION_MAIN.equals(intent.getAction())
                    && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                FLPreferenceActivity.openScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                return true;
            }
        }

        // No host: open the confirmed email flow or the notifications screen.
        if (url == null || url.getHost() == null || url.getHost().length() == 0) {
            // Reached for a null url or one with an empty host, e.g. flipboard:/x. A non-empty
            // confirmedEmailAddress parameter takes priority and restarts the launch activity with
            // it as an extra; anything else opens notifications with no tab.
            if (url != null) {
                String email = url.getQueryParameter("confirmedEmailAddress");
                if (!StringUtils.isEmpty(email)) {
                    Intent launchIntent = LaunchActivity.newIntent(context, fromValue);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.putExtra("confirmedEmailAddress", email);
                    context.startActivity(launchIntent);
                    return true;
                }
            }
            // Opening notifications is posted through the manager rather than run inline, and true
            // is returned at once, before the runnable runs.
            FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
                @Override
                public void run() {
                    IntentLauncher.openNotifications(context, null, fromValue);
                }
            });
            return true;
        }

        String host = url.getHost();

        if (host != null && host.endsWith("flipboard.com")) {
            String path = url.getPath();

            // startsWith matches any host beginning with accounts. Returning false means that,
            // from onCreate, the launch activity opens instead.
            if (host.startsWith("accounts")) {
                return false;
            }
            // Custom share links
            else if (path.startsWith(context.getString(R.string.share_link_path_prefix))) {
                // Share links carry their target in the url parameter; utm_source=email sets the
                // open method to email, and anything else sets it to detail. A share link without
                // url is still reported as handled, so nothing opens and onCreate does not fall
                // back.
                String realUrl = url.getQueryParameter("url");
                if (realUrl != null) {
                    String method;
                    if ("email".equals(url.getQueryParameter("utm_source"))) {
                        // from email
                        method = "email";
                    } else {
                        method = "detail";
                    }
                    SocialHelper.openLink(context, realUrl, null, method, url.toString());
                }
                return true;
            } else if ( path.startsWith(context.getString(R.string.email_campaign_path_prefix))
                    || path.startsWith(context.getString(R.string.flemail_campaign_path_prefix))) {
                // Only a present section_url is logged and possibly followed. A custom-scheme
                // section_url is routed by a recursive call. Otherwise the branch ends without
                // returning, the later checks find no short-link host, and a web scheme returns
                // false, so onCreate opens the launch activity.
                if (url.getQueryParameter("section_url") != null) {
                    String resolved = url.getQueryParameter("section_url");
                    FlipLog.getLog("urlhandler").debug("section_url: %s", resolved);
                    String emailName = url.getQueryParameter("utm_medium");
                    String part = url.getQueryParameter("part");
                    String position = url.getQueryParameter("position");
                    String subPart = url.getQueryParameter("sub_part");
                    // target_id joins part, position and sub_part with slashes and skips absent
                    // ones: part=top with position=3 and no sub_part gives top/3, while only
                    // position=3 gives /3.
                    StringBuilder builder = new StringBuilder();
                    if (part != null) {
                        builder.append(part);
                    }
                    if (position != null) {
                        builder.append("/");
                        builder.append(position);
                    }
                    if (subPart != null) {
                        builder.append("/");
                        builder.append(subPart);
                    }

                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, emailName)
                            .set(UsageEvent.CommonEventData.target_id, builder.toString())
                            .set(UsageEvent.CommonEventData.url, resolved)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();

                    // The recursion passes the same intent and flags, so intent actions are
                    // checked again first; a nested campaign link would recurse once more.
                    if (resolved.startsWith("flipboard://")) {
                        // the section url is itself a flipboard:// link, so handle it directly
                        return handleUrlInternal(context, Uri.parse(resolved), fromValue, intent, isInternal, openedFromSeneca);
                    }
                }
            } else if (path.startsWith(context.getString(R.string.profile_link_path_prefix))) {
                // Profile links ignore the rest of their path and query.
                IntentLauncher.openProfile(context, fromValue);
                return true;
            } else if (path.startsWith(context.getString(R.string.settings_link_path_prefix))) {
                // During first launch the home carousel opens instead of settings. After that, a
                // logged-in user gets the profile and anyone else gets the account settings
                // screen.
                if (FlipboardManager.getFlipboardManager().isFirstLaunch()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, fromValue));
                } else {
                    boolean loggedIntoService = FlipboardManager.getFlipboardManager().getCurrentUser().isLoggedIn();
                    if (loggedIntoService) {
                        IntentLauncher.openProfile(context, fromValue);
                    } else {
                        FLPreferenceActivity.openScreen(context, FLPreferenceActivity.TargetScreen.Account);
                    }
                }
                return true;
            } else if (path.startsWith(context.getString(R.string.login_with_link_path_prefix))
                    && !FlipboardManager.getFlipboardManager().getCurrentUser().isLoggedIn()) {
                // This branch applies only to signed-out users. A signed-in user's login link
                // fails the test and drops through to the later branches, usually the generic
                // resolve at the end. The email and token parameters are passed on as read,
                // including when they are null.
                FlipboardManager.getFlipboardManager().setNavFrom(NAV_FROM_LOGIN_LINK);
                AccountLoginActivity.startFromLoginLinkOf(context, url.getQueryParameter("email"), url.getQueryParameter("token"));
                return true;
            } else if (path.startsWith(context.getString(R.string.flemail_redirect_path_prefix)) && url.getQueryParameter("web_url") != null) {
                // Taken only when web_url is present; without it the link falls through to the
                // generic resolve below. target_id is built the same way as in the campaign
                // branch, but the usage url here is the whole incoming link, not the redirect
                // target.
                String emailName = url.getQueryParameter("utm_medium");
                String part = url.getQueryParameter("part");
                String position = url.getQueryParameter("position");
                String subPart = url.getQueryParameter("sub_part");
                StringBuilder builder = new StringBuilder();
                if (part != null) {
                    builder.append(part);
                }
                if (position != null) {
                    builder.append("/");
                    builder.append(position);
                }
                if (subPart != null) {
                    builder.append("/");
                    builder.append(subPart);
                }

                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                        .set(UsageEvent.CommonEventData.type, emailName)
                        .set(UsageEvent.CommonEventData.target_id, builder.toString())
                        .set(UsageEvent.CommonEventData.url, url)
                        .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                        .submit();

                // web_url is opened with a plain VIEW intent, so the system chooses which app
                // handles it.
                Uri uri = Uri.parse(url.getQueryParameter("web_url"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else {
                String itemUrl = url.getQueryParameter("item_url");
                // Any other web-domain link is resolved by encoding the full link into a section
                // id that starts with resolve/flipboard/url/ and ends with the encoded text.
                String sectionId = "resolve/flipboard/url/" + UrlEncoder.encode(url.toString());
                // When item_url is present, the resolved section starts first with
                // single_item_back as its source and the item's section starts second, so the item
                // lands on top and backing out shows the section.
                SectionLauncher.fromSectionId(sectionId).start(context, itemUrl != null ? "single_item_back" : fromValue);
                if (itemUrl != null) {
                    String itemSectionId = "resolve/flipboard/url/" + UrlEncoder.encode(itemUrl);
                    SectionLauncher.fromSectionId(itemSectionId).start(context, fromValue);
                }
                return true;
            }
        }
        // Short links are lengthened asynchronously, and true is returned before the request
        // completes. A later failure therefore shows a toast instead of triggering onCreate's
        // fallback.
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            resolveShortUrl(context, url.toString(), fromValue, intent);
            return true;
        }
        // From here on only the custom scheme is accepted; any other scheme with an unmatched host
        // is unhandled.
        if (!"flipboard".equalsIgnoreCase(url.getScheme())) {
            FlipLog.MAIN.warn("not a flipboard:// scheme; %s", url);
            return false;
        }
        // host is non-null here, because null and empty hosts returned earlier.
        return handleFlipboardHost(host, context, url, fromValue, intent, isInternal, openedFromSeneca);
    }

    public static boolean addSectionFromUri(Context context, Uri uri) {
        FlipLog.getLog("urlhandler").info("Add section from flipboard:// link: " + uri);

        String path = uri.getPath();
        if (path.length() <= 1) {
            // Impossible flipboard:// link. Was this link really generated from something legit?
            FlipLog.MAIN.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }

        // Drops the leading slash; an id containing further slashes is kept whole.
        String itemId = path.substring(1);

        Section section = FlipboardManager.getFlipboardManager().getCurrentUser().getSection(itemId);
        if (section == null) {
            // We don't follow this item. Create it so we can add it.

            String title = uri.getQueryParameter("title");
            String imageURL = uri.getQueryParameter("imageURL");
            // Only the exact lowercase string true makes the section private; True or 1 do not.
            boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
            section = new Section(itemId, null, title, "flipboard", imageURL, isPrivate);
            // from defaults to app_link and becomes the follow's usage source.
            String from = uri.getQueryParameter("from");
            if (from == null) {
                from = "app_link";
            }
            // Unlike showsection, which passes the feedType parameter as the second constructor
            // argument, null is passed there above.
            FlipboardManager.getFlipboardManager().getCurrentUser().addSectionWithOptions(section, true, true, from, null, null, null);
        }

        // The toast goes through runOnMainThread, so it does not depend on the calling thread.
        FlipboardManager.getFlipboardManager().runOnMainThread(() -> showFollowingToast(context));
        return true;
    }

    /**
     * lengthenUrl runs on the io scheduler and its result is observed on the main thread, where
     * ShortUrlResolver.open and the toast are called.
     */
    private static void resolveShortUrl(final Context context, final String url, final String fromValue, final Intent intent) {
        FlipboardManager.getFlipboardManager().getAccountService().lengthenUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(new DisposableObserver<LengthenURLResponse>() {
                    @Override
                    public void onNext(LengthenURLResponse response) {
                        // A response that ShortUrlResolver rejects is sent through onError with a
                        // bare exception, so invalid responses and request failures show the same
                        // toast.
                        if (ShortUrlResolver.isValid(response)) {
                            LengthenURLResponse.Result result = response.result;
                            ShortUrlResolver.open(context, result, fromValue, intent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AndroidUtils.showShortToastRes(context, R.string.compose_url_shorten_error);
                    }
                });
    }

    /**
     * The host is lowercased, so matching ignores case: ShowSection reaches showsection. Cases
     * that break return true at the end, while cases that return false, and unknown hosts through
     * default, leave the link unhandled. Several cases cast context to Activity and throw
     * ClassCastException with any other context type.
     */
    private static boolean handleFlipboardHost(String host, final Context context, final Uri url, final String fromValue, Intent intent, final boolean isInternal, final boolean openedFromSeneca) {
        String lcHost = host.toLowerCase();
        switch (lcHost) {
            case "addsection":
                return addSectionFromUri(context, url);
            case "shownotifications":
                IntentLauncher.openNotifications(context, url.getQueryParameter("tab"), fromValue);
                break;
            case "showhomefeed":
                // Briefing-plus users go to the briefing screen with app_link as the source, not
                // fromValue; other users get the section or carousel.
                if (FlipboardManager.getFlipboardManager().getCurrentUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, "app_link", "briefing_plus_show_home_feed");
                } else {
                    IntentLauncher.openSectionOrCarousel(context, fromValue);
                }
                break;
            case "showprofile":
                if (FlipboardManager.getFlipboardManager().getCurrentUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, fromValue, "briefing_plus_show_profile");
                } else if (FlipboardManager.getFlipboardManager().isFirstLaunch()) {
                    context.startActivity(IntentLauncher.getFirstLaunchIntent(context, fromValue));
                } else {
                    // Checked in order: briefing-plus first, then first launch, then the profile,
                    // which needs an Activity context.
                    IntentLauncher.openProfile((Activity) context, fromValue);
                }
                break;
            case "showfriendfinder":
                IntentLauncher.openFindPeople(context, FlipboardManager.getFlipboardManager().getCurrentUser().userId, "app_link");
                break;
            case "showlikes":
                String navFrom = url.getQueryParameter("navFrom");
                // navFrom defaults to app_link when the link does not name one.
                IntentLauncher.openLikes(context, FlipboardManager.getFlipboardManager().getCurrentUser().userId, navFrom != null ? navFrom : "app_link");
                break;
            // Sets the OpenGL support flag to true and opens no screen, but still counts as
            // handled.
            case "enablengl":
                GraphicsSettings.setDeviceSupportsOpenGL(Boolean.TRUE);
                break;
            case "showsettings":
                FLPreferenceActivity.start(context);
                break;
            case "showcontentguide":
                IntentLauncher.openFullscreenFragment((Activity) context, fromValue);
                break;
            case "showsearch":
                // The tab parameter may be null and is passed on either way. Phones go through the
                // carousel with a content-guide action; tablets get TabletTocActivity with
                // OPEN_EXPLORE and CLEAR_TOP.
                String searchTab = url.getQueryParameter("tab");
                if (FlipboardManager.getFlipboardManager().isNotTablet()) {
                    context.startActivity(HomeCarouselActivity.createIntentWithAction(context, fromValue, new HomeCarouselActivity.LaunchAction.ContentGuideAction(searchTab)));
                } else {
                    Intent intentTablet = TabletTocActivity.Companion.createIntent(context, fromValue, TabletTocActivity.ToCAction.OPEN_EXPLORE, searchTab);
                    intentTablet.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentTablet);
                }
                break;
            case "showfindpassion":
            case "showtopicpicker":
                // These two hosts share one handler. On tablets they are reported unhandled, which
                // from onCreate means the launch activity opens.
                if (FlipboardManager.getFlipboardManager().isNotTablet()) {
                    context.startActivity(HomeCarouselActivity.createIntentWithAction(context, fromValue, new HomeCarouselActivity.LaunchAction.CreateBoardAction()));
                } else {
                    return false;
                }
                break;
            case "openurl":
                String viewUrl = url.getQueryParameter("url");
                // Without a url parameter nothing opens and false is returned; otherwise the
                // target goes to the system in a VIEW intent.
                if (viewUrl == null) {
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)));
                break;
            case "showsection":
                FlipLog.getLog("urlhandler").info("Launching section from flipboard:// link: " + url);

                FlipLog.log(LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", url);
                String path = url.getPath();
                if (path.length() <= 1) {
                    // Impossible flipboard:// link. Was this link really generated from something legit?
                    FlipLog.MAIN.warn("Bad flipboard URI: uri=%s", url);
                    return false;
                }

                String backSectionId = url.getQueryParameter("back");
                String sectionId = path.substring(1);
                String originalRemoteId = null;
                // getPath returns the decoded path, so an encoded question mark such as abc%3Fx=1
                // arrives as abc?x=1. The id is cut to abc for the lookup, and the full text is
                // kept for the remote id override below.
                int firstRemainderIndex = sectionId.indexOf('?');
                if (firstRemainderIndex != -1) {
                    originalRemoteId = sectionId;
                    sectionId = sectionId.substring(0, firstRemainderIndex);
                }

                // feedType is used only when a new section has to be created.
                String statsId = url.getQueryParameter("feedType");
                Section section = FlipboardManager.getFlipboardManager().getCurrentUser().getSection(sectionId);
                if (section == null) {
                    // We don't follow this item. Create it so we can add it.

                    String title = null;
                    // The section_title intent extra takes priority over the title query
                    // parameter.
                    if (intent != null) {
                        title = intent.getStringExtra("section_title");
                    }
                    if (title == null) {
                        title = url.getQueryParameter("title");
                    }
                    String imageURL = url.getQueryParameter("imageURL");
                    boolean isPrivate = "true".equals(url.getQueryParameter("private"));
                    section = new Section(sectionId, statsId, title, "flipboard", imageURL, isPrivate);
                    FlipboardManager.getFlipboardManager().getCurrentUser().addSection(section);
                }

                // Only a split id gets the override, and its last update time is reset to 0.
                if (originalRemoteId != null) {
                    section.setRemoteIdOverride(originalRemoteId);
                    section.setLastUpdateTime(0);
                }

                String apiPartner = null;
                int apiVersion = 0;
                // The partner flag starts false and can be set in three ways: a particular
                // apiPartner value, compared ignoring case, together with apiVersion 2; an intent
                // without apiPartner whose section id contains sstreamitem; or a particular from
                // parameter when apiPartner is null.
                boolean launchedFromSamsung = false;
                if (intent != null) {
                    apiPartner = intent.getStringExtra("apiPartner");
                    apiVersion = intent.getIntExtra("apiVersion", 0);

                    // Any non-null apiPartner sets the nav source to flipboard_data_lib, even when
                    // the partner check fails.
                    if (apiPartner != null) {
                        // only check for samsung if the data came from samsung
                        launchedFromSamsung = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                        FlipboardManager.getFlipboardManager().setNavFrom("flipboard_data_lib");
                    }
                    else {
                        // we may have a section that launches the section Multiple Items From Samsung
                        launchedFromSamsung = sectionId.contains("sstreamitem");
                    }
                    FlipLog.log(LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                }

                // Also runs when intent is null, because apiPartner then stays null.
                if (apiPartner == null) {
                    // was the link from samsung?
                    String from = url.getQueryParameter("from");
                    if (from != null && from.equals("samsung_my_magazine")) {
                        launchedFromSamsung = true;
                        FlipboardManager.getFlipboardManager().setNavFrom("flipboard_data_lib");
                    }
                }

                // The back section starts before the target, so the target opens above it. A back
                // id also marks the launch as coming from an in-app activity in the extras below.
                if (backSectionId != null) {
                    // open the back section first
                    SectionLauncher.fromSectionId(backSectionId).start(context, "single_item_back");
                }

                // An absent parameter defaults to false; Uri.getBooleanQueryParameter reads any
                // value other than false or 0 as true.
                final boolean openSocialCard = url.getBooleanQueryParameter("openSocialCard", false);

                // Copied into an effectively final local, because the anonymous class below can
                // only capture such variables and launchedFromSamsung is reassigned above.
                boolean finalLaunchedFromSamsung = launchedFromSamsung;
                // The callback adds four extras to the intent that SectionLauncher builds for the
                // section screen.
                SectionLauncher.fromSection(section).startActivity(context, fromValue, null, null, null, false, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", openedFromSeneca);
                        intent.putExtra("extra_launched_from_samsung", finalLaunchedFromSamsung);
                        // True when called through handleUrl, for an internal=true custom-scheme
                        // link from onCreate, or when a back section was opened first.
                        intent.putExtra("launched_by_flipboard_activity", isInternal || backSectionId != null);
                        intent.putExtra("extra_open_social_card", openSocialCard);
                        return null;
                    }
                });

                // Opening a section during first launch sets a preference flag, and commit writes
                // it synchronously.
                if (FlipboardManager.getFlipboardManager().isFirstLaunch()) {
                    FlipLog.log(LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                    FlipboardManager.getFlipboardManager().getPreferences()
                            .edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                break;
            case "showtoc":
                IntentLauncher.openFollowingTabs((Activity) context, false, fromValue);
                break;
            case "showaccount":
                String urlString = url.getQueryParameter("url");
                if (urlString == null || urlString.isEmpty()) {
                    return false;
                }
                String serviceKey;
                ParsedUrl parsedUrl = ParsedUrl.parse(urlString);
                // path is the variable declared in the showsection case, because all cases share
                // one switch scope, and it is assigned here before use. Only a path longer than
                // one character gives a lowercased service key.
                if (parsedUrl != null && (path = url.getPath()) != null && path.length() > 1) {
                    serviceKey = path.substring(1).toLowerCase();
                    ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceByDomain(parsedUrl.host());
                    // This break leaves the switch so that true is returned; leaving the if
                    // instead reaches return false.
                    if (service != null && serviceKey.equals(service.id)) {
                        IntentLauncher.openUrl(context, null, parsedUrl.toString(), "app_link");
                        break;
                    }
                }
                return false;
            case "showflipboardtvhome":
                FlipboardTvActivity.launch(context);
                break;
            case "shownotificationsettings":
                FLPreferenceActivity.openScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                break;
            case "showverifyemail":
                ConfirmEmailHeaderView.bypassConfirmEmailPrompt();
                IntentLauncher.openProfile((Activity) context, fromValue);
                break;
            case "showsignup":
                // Checked in order: first launch when isBoxerBuild is false, then briefing-plus,
                // then pending account details, then the launch activity.
                if (FlipboardManager.getFlipboardManager().isFirstLaunch() && !FlipboardManager.getFlipboardManager().isBoxerBuild()) {
                    context.startActivity(IntentLauncher.getFirstLaunchIntent(context, fromValue));
                } else if (FlipboardManager.getFlipboardManager().getCurrentUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, "push_notification", "briefing_plus_show_sign_up");
                } else if (SignInManager.getHasPendingAccountDetails()) {
                    AccountLoginActivity.startWithBriefingOf(context, false, false, "push_notification", new TopicItem(null));
                } else {
                    IntentLauncher.openLaunchActivity(context, fromValue);
                }
                break;
            case "showconnectsocial":
                // Phones get a toolbar fragment screen with the connected-accounts title; tablets
                // open the following tabs, which needs an Activity context.
                if (FlipboardManager.getFlipboardManager().isNotTablet()) {
                    context.startActivity(GenericFragmentActivity.createIntentWithToolbar(context, context.getString(R.string.connected_accounts), 2, fromValue, 1));
                } else {
                    IntentLauncher.openFollowingTabs((Activity) context, false, fromValue);
                }
                break;
            case "showsignin":
                String service = url.getQueryParameter("service");
                // A missing service parameter leaves the link unhandled.
                if (service == null) {
                    // Impossible flipboard:// link.
                    FlipLog.MAIN.warn("No service launching sign in activity: uri=%s", url);
                    return false;
                }

                // subscribe is compared ignoring case, unlike the private flag elsewhere, so TRUE
                // also works here.
                boolean subscribe = "true".equalsIgnoreCase(url.getQueryParameter("subscribe"));

                Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                loginIntent.putExtra("service", service);
                String from = url.getQueryParameter("from");
                if (from == null) {
                    // Without from, the constant usageSocialLoginOriginUrl is passed as the
                    // origin.
                    from = "usageSocialLoginOriginUrl";
                }
                loginIntent.putExtra("extra_usage_login_opened_from", from);
                // The subscribe and token extras are added only when present, so the login screen
                // finds them absent rather than set to false or null.
                if (subscribe) {
                    loginIntent.putExtra("subscribe", true);
                }
                String token = url.getQueryParameter("token");
                if (token != null) {
                    loginIntent.putExtra("extra_query_parameter_token", token);
                }
                context.startActivity(loginIntent);
                break;
            default:
                return false;
        }
        // Reached by every case that breaks out of the switch.
        return true;
    }

    private static void showFollowingToast(Context context) {
        AndroidUtils.showShortToastRes(context, R.string.following_title);
    }

    /**
     * Runs once per incoming link: it picks fromValue, sets isInternal, dispatches, then finishes
     * so this activity does not stay on screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Route the URL based on its host.
        Intent intent = getIntent();
        // Read from the launching intent and passed on unchanged; the handleUrl path passes false
        // for it.
        boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
        Uri uri = intent.getData();
        // Source precedence: a notification usage bundle, then a from query parameter, then
        // utm_source=email, then the flipboard_nav_from extra, then external_link.
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        String fromValue;
        if (notificationUsage != null) {
            UsageEvent event = UsageEvent.create(
                    UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every bundle entry is copied into the event under its own key, including
            // timeReceived.
            for (String key : notificationUsage.keySet()) {
                event.set(key, notificationUsage.get(key));
            }
            // time_spent is the delay from receipt to tap: received at 10000 ms and opened at
            // 13000 ms gives 3000. A missing or zero timeReceived skips it.
            long timeReceivedInMillis = notificationUsage.getLong("timeReceived", 0);
            if (timeReceivedInMillis > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceivedInMillis;
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            event.submit();
            FlipboardManager.getFlipboardManager().setNavFrom("push_notification");
            fromValue = "push_notification";
            // The notification id defaults to -1 when the extra is absent.
            NotificationHelper.dismiss(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // The link's own from value becomes fromValue, but the nav source is fixed to
            // flipboard_data_lib.
            fromValue = uri.getQueryParameter("from");
            FlipboardManager.getFlipboardManager().setNavFrom("flipboard_data_lib");
        } else {
            if (uri != null) {
                String emailParameter = uri.getQueryParameter("utm_source");

                if ("email".equals(emailParameter)) {
                    FlipboardManager.getFlipboardManager().setNavFrom("email");
                    fromValue = "email";
                } else {
                    // this probably wasn't from internal activity
                    fromValue = intent.getStringExtra("flipboard_nav_from");
                    // Same fallback as the no-uri branch below: the intent extra, or external_link
                    // when it is absent.
                    if (fromValue == null) {
                        fromValue = "external_link";
                    }
                    FlipboardManager.getFlipboardManager().setNavFrom(fromValue);
                }
            } else {
                // this probably wasn't from internal activity
                fromValue = intent.getStringExtra("flipboard_nav_from");
                if (fromValue == null) {
                    fromValue = "external_link";
                }
                FlipboardManager.getFlipboardManager().setNavFrom(fromValue);
            }
        }

        boolean isInternal = false;
        // The scheme must match exactly in lowercase, unlike the case-insensitive check in
        // handleUrlInternal. Boolean.parseBoolean accepts true in any case and treats anything
        // else, including a missing parameter, as false.
        if (uri != null) {
            // A flipboard:// link with ?internal=true was opened from inside the app.
            isInternal = "flipboard".equals(uri.getScheme()) && Boolean.parseBoolean(uri.getQueryParameter("internal"));
        }
        // Passes this activity as the context, so the cases that cast to Activity work here.
        boolean handled = handleUrlInternal(this, uri, fromValue, intent, isInternal, openedFromSeneca);
        // Only handled links are reported to the attribution SDK; uri can be null here when an
        // intent action was the thing served.
        if (handled) {
            // Notify Adjust of the handled link.
            Adjust.appWillOpenUrl(uri, this);
        } else {
            // Unhandled links fall back to the launch activity, and CLEAR_TOP removes anything
            // above an existing instance.
            Intent home = LaunchActivity.newIntent(this, fromValue);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        // finish runs on both paths, after any activity has been started.
        finish();
    }
}
