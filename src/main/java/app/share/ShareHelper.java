/*
 * Builds and launches Android share intents for a feed item. shareItem puts the item's id and
 * source URL in a SharePackage and shortens links on a background scheduler through shortenLinks.
 * It then composes the message text with buildShareText and, on the main thread, routes to
 * WhatsApp, an SMS-style app or the generic intent filler, chosen by the intent's target package.
 * A share usage event is submitted last. Every stage mutates the same SharePackage instance, so
 * the shortening calls write their results into it rather than producing new objects.
 */
package app.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Locale;

import app.usage.UsageEventFactory;

import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util.StringUtils;

import app.util2.AndroidUtils;

import background.BackgroundScheduler;

import scheduler.MainThreadScheduler;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
public final class ShareHelper {

    /**
     * Picks one of several string templates. A section link is used only for public magazines,
     * topic feeds (private or not) and public profiles; a shared section item gets a footer, and
     * everything else uses the no-section templates. An empty shortUrl is replaced by the item's
     * source URL, and the title is left out when a thumbnail replaces the URL. Example: a private
     * magazine with a section link skips the first branch, and a non-section item then gets
     * share_package_story_no_section.
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortUrl, String shortSectionLink, boolean thumbnailReplacesUrl) {
        if (TextUtils.isEmpty(shortUrl)) {
            shortUrl = item.getSourceURL();
        }
        boolean shouldAddTitle = !thumbnailReplacesUrl && item.getTitle() != null;

        String shareText;
        if (shortSectionLink != null && section.isMagazine() && !section.isPrivate()) {
            // public magazine section
            if (shouldAddTitle) {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_magazine_with_title), item.getTitle(), shortUrl, section.getTitle(), shortSectionLink);
            } else {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_magazine), shortUrl, section.getTitle(), shortSectionLink);
            }
        } else if (shortSectionLink != null && section.isTopicFeed()) {
            // topic section
            if (shouldAddTitle) {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_topic_with_title), item.getTitle(), shortUrl, section.getTitle(), shortSectionLink);
            } else {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_topic), shortUrl, section.getTitle(), shortSectionLink);
            }
        } else if (shortSectionLink != null && section.isProfileFeed() && !section.isPrivate()) {
            // public profile section
            if (shouldAddTitle) {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_generic_with_title), item.getTitle(), shortUrl, section.getTitle(), shortSectionLink);
            } else {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_generic), shortUrl, section.getTitle(), shortSectionLink);
            }
        } else if (item.isSection()) {
            // A null title becomes empty so buildShareFooter skips the title line.
            String sectionTitle = item.getTitle() != null ? item.getTitle() : "";
            // Section items take the feed type from their nested section when present. With plain
            // newlines and an empty description the text is the check-out line, a blank line, the
            // title and the source URL.
            shareText = buildShareFooter(activity, item.getSection() != null ? item.getSection().feedType : item.getFeedType(), sectionTitle, "", item.getSourceURL(), "\n");
        } else {
            // no section link
            if (shouldAddTitle) {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_no_section_with_title), item.getTitle(), shortUrl);
            } else {
                shareText = StringFormatter.format(activity.getString(R.string.share_package_story_no_section), shortUrl);
            }
        }
        return shareText;
    }

    /**
     * Joins lines with newLine: an optional check-out heading plus a blank line, then the
     * non-empty title and description, then the URL. The URL always comes last with no trailing
     * separator. Empty or unlisted types leave res at 0 and add no heading. Example: type "topic",
     * title "Cats", empty description, url U and "\n" give the check_out_topic text, two newlines,
     * "Cats\n", then U.
     */
    private static String buildShareFooter(Activity activity, String type, String title, String description, String url, String newLine) {
        String footer = "";
        int res = 0;

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "profile":
                    res = R.string.check_out_profile;
                    break;
                case "bundle":
                    res = R.string.check_out_package;
                    break;
                case "topic":
                    res = R.string.check_out_topic;
                    break;
                case "magazine":
                    res = R.string.check_out_magazine;
            }
        }
        if (res != 0) {
            footer = activity.getString(res) + newLine + newLine;
        }
        if (!TextUtils.isEmpty(title)) {
            footer += title + newLine;
        }
        if (!TextUtils.isEmpty(description)) {
            footer += description + newLine;
        }
        footer += url;
        return footer;
    }

    /**
     * Returns a cold Observable, so nothing is shortened, started or logged until it is
     * subscribed. The intent must name a component, because its package selects the share route.
     */
    public static Observable<?> shareItem(
            final FlipboardActivity flipboardActivity, final Section section,
            final FeedItem item, final Intent intent, final String navFrom, final boolean promoted) {
        SharePackage sharePackage = new SharePackage();
        sharePackage.id = item.getIdString();
        sharePackage.sourceURL = item.getSourceURL();

        // Shortening and text building run on the background scheduler. Only the activity launch
        // and event logging are moved to the main thread.
        return Observable.just(sharePackage).observeOn(BackgroundScheduler.getScheduler())
                .flatMap(shortenLinks(flipboardActivity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sp) {
                        // An attached image stands in for the URL, so buildShareText drops the
                        // title from the message.
                        boolean thumbnailReplacesUrl = sp.imageUri != null;
                        sp.text = ShareHelper.buildShareText(flipboardActivity, section, item, sp.shortURL, sp.sectionUrl, thumbnailReplacesUrl);
                    }
                }).observeOn(MainThreadScheduler.getScheduler()).doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sp) {
                        String pkg = intent.getComponent().getPackageName();
                        // WhatsApp and the listed messaging apps get a freshly built intent
                        // carrying sp.text. Any other target gets the caller's intent filled by
                        // fillGenericShareIntent, which composes its own subject and body instead
                        // of using sp.text.
                        switch (pkg) {
                            case "com.whatsapp":
                                shareViaWhatsApp(flipboardActivity, sp);
                                break;
                            case "com.android.mms":
                            case "com.google.android.apps.messaging":
                            case "com.google.android.talk":
                                shareViaSms(flipboardActivity, sp, pkg);
                                break;
                            default:
                                fillGenericShareIntent(intent, sp, flipboardActivity, item);
                                break;
                        }
                        // Section items are logged under the section category, and the target
                        // package is recorded with the event. If starting an activity throws in
                        // the SMS or generic route, the stream ends with that error before this
                        // point and no event is submitted.
                        UsageEvent event = UsageEventFactory.createItemEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, pkg, -1);
                        if (item.isSection() && item.getSection() != null) {
                            event.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        if (promoted) {
                            event.set(UsageEvent.CommonEventData.promoted, true);
                        }
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.submit(true);
                    }
                });
    }

    /**
     * Requests a permalink for the section from its remote id, title and image URL on the
     * background scheduler. It stores the permalink in sectionUrl and re-emits the same package.
     */
    static Observable<SharePackage> shortenSectionUrl(
            final Section section, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getAccountService().getApiService().shortenSection(
                section.getRemoteId(), section.getTitle(), section.getImageUrl(), null, null)
                .subscribeOn(BackgroundScheduler.getScheduler())
                .map(new Function<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenSectionResponse res) {
                        sharePackage.sectionUrl = res.getPermalink();
                        return sharePackage;
                    }
                });
    }

    /**
     * Non-section items use the two-link shortener, which fills both the direct short link and the
     * preview link used in the email body. Section items get only shortURL from the single-link
     * shortener. Either way the passed package is mutated and re-emitted.
     */
    static Observable<SharePackage> shortenArticleUrl(
            final FlipboardActivity activity, final SharePackage sharePackage, final FeedItem item) {
        Observable<SharePackage> observable;
        if (!item.isSection()) {
            observable = FlipboardManager.getInstance().getAccountService()
                    .shortenUrlBothWays(activity, null, sharePackage.sourceURL, item.getId())
                    .map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse res) {
                            sharePackage.shortURL = res.getArticleDirectLink();
                            sharePackage.shortFlipboardPreviewUrl = res.getArticlePreviewLink();
                            return sharePackage;
                        }
                    });
        } else {
            observable = FlipboardManager.getInstance().getAccountService()
                    .shortenUrl(activity, null, sharePackage.sourceURL, null)
                    .map(new Function<ShortenURLResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLResponse res) {
                            sharePackage.shortURL = res.result;
                            return sharePackage;
                        }
                    });
        }
        return observable;
    }

    /**
     * Sets subject, body and type on the caller's intent, then starts it. The body is HTML when
     * the component name contains "mail" and plain text otherwise. The URL falls back to the
     * item's source URL when shortening produced nothing.
     */
    static void fillGenericShareIntent(
            Intent intent, SharePackage sp, FlipboardActivity flipboardActivity, FeedItem item) {
        // fill in text for share intent
        String url = sp.shortURL != null ? sp.shortURL : item.getSourceURL();
        String articlePreviewLink = sp.shortFlipboardPreviewUrl;
        String subject = null;
        String title = null;
        String extra;

        // Opens the share target as its own document in recents instead of inside this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // set the title/subject
        if (item.isStatus()) {
            final String format = flipboardActivity.getString(R.string.tweet_by_name_on_service_format);
            String name = item.getAuthorDisplayName();
            String service = StringUtils.normalizeServiceName(item.getService());
            // Only a normalized service name equal to twitter, ignoring case, is labelled a tweet;
            // other status items use the status-update label.
            if ("twitter".equalsIgnoreCase(service)) {
                subject = StringFormatter.format(format, flipboardActivity.getString(R.string.tweet),
                        name, service);
            } else {
                subject = StringFormatter.format(format, flipboardActivity.getString(R.string.status_update),
                        name, service);
            }
        } else {
            // For status items title stays null, and TextUtils.isEmpty treats null as absent.
            title = item.getTitle();
            if (title == null) {
                title = "";
            }
            // Item kinds are checked in this order and the first match wins. An item of none of
            // these kinds gets no subject extra.
            if (item.isPost()) {
                subject = StringFormatter.format("%s: %s", flipboardActivity.getString(R.string.article), title);
            } else if (item.isVideo()) {
                subject = StringFormatter.format("%s: %s", flipboardActivity.getString(R.string.video), title);
            } else if (item.isImage()) {
                subject = StringFormatter.format("%s: %s", flipboardActivity.getString(R.string.picture), title);
            } else if (item.isAlbum()) {
                subject = StringFormatter.format("%s: %s", flipboardActivity.getString(R.string.album), title);
            } else if (item.isAudio()) {
                subject = StringFormatter.format("%s: %s", flipboardActivity.getString(R.string.audio), title);
            } else if (item.isSection()) {
                subject = StringFormatter.format(flipboardActivity.getString(R.string.you_might_like_section_on_flipboard_format), title);
            }
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // set the body
        boolean isEmail = intent.getComponent().toString().toLowerCase(Locale.US).contains("mail");
        if (isEmail) {
            extra = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(extra)) {
                intent.setType("text/html");
                // remove SOFT HYPHEN characters
                extra = extra.replaceAll(String.valueOf('\u00AD'), "");
                // Excerpts over 300 characters are cut to 297 plus three dots, exactly 300 in
                // total. For example, a 450-character excerpt becomes its first 297 characters
                // followed by "...".
                if (extra.length() > 300) {
                    extra = StringFormatter.format("%s...", extra.substring(0, 297));
                }
            } else {
                // A null body sends the email case into the empty-body branch below, which builds
                // the body from the URL.
                extra = null;
            }
        } else {
            String strExtra = item.isStatus() ? item.getPlainText() : item.getTitle();
            // Samsung Messages: drop the title when the subject already contains it
            if (intent.getComponent().toString().toLowerCase(Locale.US).contains("samsung.android.messaging") && subject != null && strExtra != null && strExtra.equals(item.getTitle())) {
                if (subject.contains(strExtra))
                    strExtra = null;
            }
            extra = strExtra;
            intent.setType("text/plain");
        }

        // Section items prefer their nested section's feed type, matching the choice
        // buildShareText makes.
        String type = item.isSection() && item.getSection() != null ? item.getSection().feedType : item.getFeedType();
        // With no body, email gets a section footer or a bare link, and other targets get just the
        // URL.
        if (TextUtils.isEmpty(extra)) {
            if (isEmail) {
                if (item.isSection()) {
                    extra = buildShareFooter(flipboardActivity, type, title, item.getDescription(), url, "<br />");
                } else {
                    extra = StringFormatter.format("<a href=%s>%s</a>", url, url);
                }
            } else {
                extra = url;
            }
        } else if (AgentInfoHolder.leadingText(extra, 0).isEmpty()) {
            if (isEmail) {
                if (item.isSection()) {
                    extra = buildShareFooter(flipboardActivity, type, title, item.getDescription(), url, "<br />");
                } else {
                    // The email body holds the excerpt and two labelled links: the short direct
                    // URL, and the preview link, which only the two-link shortener fills in this
                    // class.
                    extra = StringFormatter.format("%s<br/><br/>%s<br/><a href=%s>%s</a><br/><br/>%s<br/><a href=%s>%s</a>",
                            extra,
                            flipboardActivity.getString(R.string.view_article_flipboard),
                            url, url,
                            flipboardActivity.getString(R.string.view_article_more_flipboard),
                            articlePreviewLink, articlePreviewLink);
                }
            } else {
                extra = StringFormatter.format("%s\n\n%s", extra, url);
            }
        }


        // The download URL is chosen by type: bundle first, then section items, then plain items.
        // It is appended under a footer line, and the HTML is converted to styled text with
        // HtmlCompat.
        if (isEmail) {
            String downloadUrl;
            if ("bundle".equals(type)) {
                downloadUrl = ConfigHolder.getInstance().getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                downloadUrl = ConfigHolder.getInstance().getAppDownloadUrlForShareMagazine();
            } else {
                downloadUrl = ConfigHolder.getInstance().getAppDownloadUrlForShareItem();
            }
            final String emailFooter = StringFormatter.format(flipboardActivity.getString(R.string.share_email_body_footer), downloadUrl) + "<br />" + downloadUrl;
            extra = StringFormatter.format("%s<br/><br/>%s", extra, emailFooter);
            intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(extra, 0));
            // attach the image if there is one
            if (sp.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
                intent.setType("image/jpeg");
            }
            flipboardActivity.startActivity(intent);
        } else {
            // The plain-text path ignores imageUri and sends only text.
            intent.putExtra(Intent.EXTRA_TEXT, extra);
            flipboardActivity.startActivity(intent);
        }

    }

    /**
     * Sends the text under both sms_body and EXTRA_TEXT so an app reading either key gets the
     * message. A null pkg leaves the intent open to any matching app, and the read-URI grant lets
     * the receiver open the attached image.
     */
    static void shareViaSms(Activity activity, SharePackage sharePackage, String pkg) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (pkg != null) {
            shareIntent.setPackage(pkg);
        }
        shareIntent.putExtra("sms_body", sharePackage.text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        // if should replace url with image
        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(shareIntent);
    }

    /**
     * Builds the same intent shape as the SMS route but pinned to WhatsApp. A missing app shows a
     * toast instead of throwing into the share stream.
     */
    static void shareViaWhatsApp(Activity activity, SharePackage sharePackage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        // if should replace url with image
        if (sharePackage.imageUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            sendIntent.setType("image/jpeg");
        } else {
            sendIntent.setType("text/plain");
        }
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            AndroidUtils.showShortToast(activity, "WhatsApp is not installed.");
        }
    }

    /**
     * Returns the flatMap step used by shareItem. Section items skip shortening and reuse the
     * source URL. Otherwise each request falls back to the unchanged package on error, so sharing
     * goes on with whatever links were filled. With a section, both requests write into the same
     * instance, and takeLast(1) emits it once after both finish, carrying both results.
     */
    public static Function<SharePackage, Observable<SharePackage>> shortenLinks(final FlipboardActivity flipboardActivity, final Section section, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sp) {
                // Returning sp swallows the failure and leaves that request's fields unset. For
                // example, a failed article request leaves shortURL null, and the share text then
                // uses the source URL.
                final Function<Throwable, SharePackage> errorHandler = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sp;
                    }
                };

                if (item.isSection()) {
                    sp.shortURL = sp.sourceURL;
                    return Observable.just(sp);
                }
                if (section == null) {
                    return ShareHelper.shortenArticleUrl(flipboardActivity, sp, item).onErrorReturn(errorHandler);

                } else {
                    // shorten the section url and the article url concurrently, waiting for both results
                    return Observable.merge(
                            ShareHelper.shortenSectionUrl(section, sp).onErrorReturn(errorHandler),
                            ShareHelper.shortenArticleUrl(flipboardActivity, sp, item).onErrorReturn(errorHandler)
                    ).takeLast(1);
                }
            }
        };
    }
}
