/*
 * Static helpers that build intents and open app screens: the detail view, the phone home carousel
 * or the tablet table of contents, hosted fragments, service lists, sections and dialogs. Many
 * methods branch on FlipboardManager's tablet flag to choose the target activity. The caller's
 * navigation origin is passed into each intent or SectionLauncher so the target screen can tell
 * where it was opened from. The item-opening paths put the item into FeedItemCache before
 * launching, and startItemForResultWithOptions also marks it read through markRead.
 */
package app.ads2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import flipboard.activities.DetailActivity;
import flipboard.activities.EditProfileActivity;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.core.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.usage.UsageEventFactory;
import followers.FollowersSheetContent;

public class IntentLauncher {

    /**
     * Returns the intent without starting it. Tablets get the category picker and other devices
     * get the cover screen. The origin extra is added only when it is non-null. NEW_TASK lets the
     * intent start from a non-activity context, and CLEAR_TOP removes activities stacked above an
     * existing instance.
     */
    public static Intent getFirstLaunchIntent(Context context, String from) {
        Intent intent;
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            intent = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            intent = new Intent(context, FirstLaunchCoverActivity.class);
        }
        if (from != null) {
            intent.putExtra("flipboard_nav_from", from);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getDetailIntent(Context context, String itemid, String fromSection, String from) {
        return buildDetailIntent(context, itemid, fromSection, from, false);
    }

    /**
     * Each string extra is skipped when TextUtils.isEmpty reports null or "", so the detail screen
     * sees a missing extra rather than an empty one. The social-card flag is added only when it is
     * true.
     */
    public static Intent buildDetailIntent(Context context, String itemId, String fromSection, String from, boolean openSocialCard) {
        Intent intent = new Intent(context, DetailActivity.class);
        if (!TextUtils.isEmpty(fromSection)) {
            intent.putExtra("extra_section_id", fromSection);
        }
        if (!TextUtils.isEmpty(itemId)) {
            intent.putExtra("extra_current_item", itemId);
        }
        if (!TextUtils.isEmpty(from)) {
            intent.putExtra("flipboard_nav_from", from);
        }
        if (openSocialCard) {
            intent.putExtra("extra_open_social_card", true);
        }
        return intent;
    }


    /**
     * Phones open the carousel with a view-history action. Tablets open the table of contents on
     * the profile page with CLEAR_TOP. The early return keeps the tablet path from running as
     * well.
     */
    public static void openProfile(Context context, String endTransition) {
        if (FlipboardManager.getFlipboardManager().isNotTablet()) {
            context.startActivity(HomeCarouselActivity.createIntentWithAction(
                    context,
                    endTransition,
                    new HomeCarouselActivity.LaunchAction.ViewHistoryAction()));
            return;
        }

        Intent intent = TabletTocActivity.Companion.createIntent(context, endTransition, TabletTocActivity.ToCAction.OPEN_PROFILE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * On tablets the custom-tab flag has no effect and the tiles page opens instead.
     */
    public static void openFollowingTabs(Activity context, boolean switchToCustomTab, String from) {
        if (FlipboardManager.getFlipboardManager().isNotTablet()) {
            String tab = switchToCustomTab ? "tab_custom_feeds" : "tab_following";
            context.startActivity(HomeCarouselActivity.createIntentWithAction(
                    context,
                    from,
                    new HomeCarouselActivity.LaunchAction.TabAction(tab)));
            return;
        }
        Intent intent = TabletTocActivity.Companion.createIntent(context, from, TabletTocActivity.ToCAction.OPEN_TILES_PAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The item is cached under the section before any read check, so the screen being launched can
     * find it. An item is marked read only when it is readable and not already read.
     */
    private static void markRead(FeedItem item, Section fromSection) {
        FeedItemCache.putItemForSection(fromSection, item);
        if (item.getCanRead() && !item.isRead()) {
            FlipboardManager.getFlipboardManager().markItemRead(fromSection, item);
            FlipboardManager.getFlipboardManager().markItemRead(fromSection, null);
        }
    }

    /**
     * Carries the account id, page key and title. openServiceItem sends the item's string form
     * under a different key in place of the page key.
     */
    public static void openServiceList(Context context, ConfigService service, String pagekey, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_pagekey", pagekey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceItem(Context context, ConfigService service, SectionListItem item) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_section_list_item", item.toString());
        intent.putExtra("key_title", item.getTitle());
        context.startActivity(intent);
    }

    /**
     * Opens the magazine-contributors fragment with no title and passes the section id as an
     * extra.
     */
    public static void openSection(Context context, String sectionId, String from) {
        Intent intent = GenericFragmentActivity.createIntent(context, null, GenericFragmentActivity.MAGAZINE_CONTRIBUTORS_FRAGMENT, from);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /**
     * The type string is passed in the argument position that the other callers use for the title.
     */
    public static void openGenericFragment(Context context, String type, String from) {
        context.startActivity(GenericFragmentActivity.createIntent(context, type, GenericFragmentActivity.EMPTY_MAGAZINE_FRAGMENT, from));
    }

    /**
     * Opens a browser for a given URL string.
     * @param context The Android context that the intent will launch from.
     * @param pageTitle The title of the page.
     * @param url URL of web page to be loaded.
     * @param from Navigation origin.
     */
    public static void openUrl(final Context context, final String pageTitle, final String url, final String from) {
        // The page loads in the web-view fragment inside the app's generic fragment host, with the
        // URL passed as an extra.
        Intent intent = GenericFragmentActivity.createIntent(context, pageTitle, GenericFragmentActivity.GENERIC_WEB_VIEW_FRAGMENT, from);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    /**
     * Tablets launch the current user's cover-stories section directly. Phones open the carousel
     * with a cover-stories action.
     */
    public static void openSectionOrCarousel(Context context, String from) {
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            SectionLauncher.fromSection(FlipboardManager.getFlipboardManager().getCurrentUser().getCoverStories())
                    .start(context, from);
        } else {
            context.startActivity(HomeCarouselActivity.createIntentWithAction(
                    context,
                    from,
                    new HomeCarouselActivity.LaunchAction.CoverStoriesAction()));
        }
    }

    public static void startItemForResult(Activity context, FeedItem item, Section fromSection, Intent intent, int requestCode) {
        startItemForResultWithOptions(context, item, fromSection, intent, requestCode, null);
    }

    /**
     * markRead runs before the start so the item is already cached for the receiving screen. The
     * launched-by extra is set to false only when the caller is a FlipboardActivity that was not
     * itself launched by Flipboard; otherwise the intent is left unchanged.
     */
    public static void startItemForResultWithOptions(Activity context, FeedItem item, Section fromSection, Intent intent, int requestCode, Bundle options) {
        markRead(item, fromSection);
        if (context instanceof FlipboardActivity && !((FlipboardActivity) context).launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false);
        }
        context.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Builds a detail intent with no item id and a fixed "advertisement" origin. The section id is
     * added only when a section is given. adMetricValues is dereferenced, so it must be non-null,
     * and the promoted flag, ad id, ad type and URL are added as extras.
     */
    public static void openAdItem(final Context context, String url, Ad adMetricValues, Section fromSection) {
        final Intent intent = IntentLauncher.getDetailIntent(context, null, fromSection != null ? fromSection.getRemoteId() : null,
                "advertisement");
        intent.putExtra("extra_item_promoted", true);
        intent.putExtra("extra_referring_ad_id", adMetricValues.ad_id);
        intent.putExtra("extra_referring_ad_type", UsageEventFactory.getAdType(adMetricValues));
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    /**
     * Opens the open source licenses screen.
     */
    public static void openLicenses(Context context, String from) {
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(R.string.open_source_licenses),
                GenericFragmentActivity.LICENSES_FRAGMENT, from));
    }

    /**
     * The current user's own likes use the authenticated feed id. Any other account id is appended
     * after an encoded slash, so account "42" gives "flipboard/curator%2Flikes%2F42".
     */
    public static void openLikes(Context context, String accountId, String from) {
        SectionLauncher.
                fromSectionIdWithDetails(
                        FlipboardManager.getFlipboardManager().getCurrentUser().userId.equals(accountId) ? "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes%2F"+accountId,
                        null, // feed type
                        context.getString(R.string.profile_metric_likes_plural), // title
                        null, // service
                        null // image url
                )
                .start(context, from);
    }

    /**
     * Builds the same intent as showMagazines: the magazine fragment titled with the section and
     * given its remote id.
     */
    public static void openSectionSettings(final Context context, Section section, String from) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getTitle(),
                GenericFragmentActivity.MAGAZINE_FRAGMENT, from);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    /**
     * Dummy magazines have no remote feed, so they open the empty-magazine fragment under their
     * title. Real magazines launch as a section built from their id, feed type, title, service and
     * image.
     */
    public static void openMagazine(Context context, Magazine magazine, String from) {
        if (magazine.isDummyMagazine) {
            openGenericFragment(context, magazine.title, from);
        } else {
            SectionLauncher.fromSectionIdWithDetails(magazine.remoteid, magazine.feedType,
                    magazine.title, magazine.service, magazine.imageURL).start(context, from);
        }
    }

    /**
     * The category is forwarded either as a table-of-contents argument on tablets or as a sub-tab
     * action on phones.
     */
    public static void openNotifications(Context context, String category, String from) {
        if (FlipboardManager.getFlipboardManager().isTablet()) {
            context.startActivity(TabletTocActivity.Companion.createIntent(context, from, TabletTocActivity.ToCAction.OPEN_NOTIFICATIONS, category));
        } else {
            context.startActivity(HomeCarouselActivity.createIntentWithAction(
                    context,
                    from,
                    new HomeCarouselActivity.LaunchAction.SubTabAction(category)));
        }
    }

    public static void openLaunchActivity(Context context, String from) {
        Intent intent = LaunchActivity.newIntent(context, from);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Section items with at least one link open their first link as a section and stop there.
     * Videos go to the video launcher. Any other item gets a detail view.
     */
    public static void openItem(Activity context, FeedItem item, String from) {
        FeedItemCache.INSTANCE.putItem(null, item);
        if (item.isSection() && item.getSectionLinks() != null && item.getSectionLinks().size() > 0) {
            // Open this link instead
            SectionLauncher.fromFeedLink(item.getSectionLinks().get(0)).start(context, from);
            return;
        }

        if (item.isVideo()) {
            VideoIntentFactory.launchVideo(
                    context,
                    null,
                    null,
                    null,
                    item,
                    item.getVideoUrl(),
                    from,
                    true,
                    false,
                    null);
        } else {
            // Open a Detail Activity using a "hidden" section based off the FeedItem
            Section section = new Section(item);
            // The lookup keeps repeated opens of the same item from adding duplicate hidden
            // sections.
            if (FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(section.getRemoteId()) == null) {
                FlipboardManager.getFlipboardManager().getCurrentUser().addHiddenSection(section);
            }

            context.startActivity(IntentLauncher.getDetailIntent(context, item.getId(), section.getRemoteId(),
                    from));
        }
    }

    /**
     * The followings argument is sent as the user-id extra; openFindFriends passes a user id
     * through it.
     */
    public static void openFindPeople(Context context, String followings, String from) {
        Intent intent = GenericFragmentActivity.createIntent(context,
                context.getString(R.string.find_people_to_follow_button),
                GenericFragmentActivity.SUGGESTED_USERS_FRAGMENT,
                from);
        intent.putExtra("extra_user_id", followings);
        context.startActivity(intent);
    }

    public static void openFullscreenFragment(Activity context, String from) {
        context.startActivity(GenericFragmentActivity.createIntent(context, null, GenericFragmentActivity.DISCOVER_GENERIC_FRAGMENT, from));
        // The slide-in animation takes effect only when called straight after startActivity,
        // because it overrides that start's transition.
        context.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }

    /** Opens a web page inside the app (same as {@link #openUrl}). */
    public static void openWebPage(Context context, String pageTitle, String url, String from) {
        openUrl(context, pageTitle, url, from);
    }

    public static void openEditProfile(Context context, String from) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        intent.putExtra("flipboard_nav_from", from);
        context.startActivity(intent);
    }

    /** Shows the followers of a user in a bottom sheet. */
    public static void openFollowers(Context context, String userId, String from) {
        // Starts no activity: the followers list for the given user is shown in a bottom-sheet
        // dialog over the current screen.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(new FollowersSheetContent(context, userId).getRootView());
        dialog.show();
    }

    /** Opens the people-to-follow screen for a user (same as {@link #openFindPeople}). */
    public static void openFindFriends(Context context, String userId, String from) {
        openFindPeople(context, userId, from);
    }

    /** Opens the list of magazines shown in a (profile) section's sidebar. */
    public static void showMagazines(Context context, Section section, String from) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getTitle(), GenericFragmentActivity.MAGAZINE_FRAGMENT, from);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    /** Opens the list of sections a user has favorited, like the profile's other metric lists. */
    public static void showFavorites(Context context, String userId, String from) {
        // A null user id makes the call do nothing.
        if (userId != null) {
            SectionLauncher.fromSectionId("flipboard/list%2Ffavorites%2F" + userId).launch(context, from);
        }
    }
}
