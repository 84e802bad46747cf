/*
 * Turns feed items, sections and counts into display text and images for section views. This
 * covers attribution and byline strings with typeface spans, author and contributor lists,
 * follower and compact counts, titles and excerpts, terms text with clickable links, generated
 * avatars and a RenderScript blur. getAttributionText works from the item's author section link
 * when there is one and otherwise calls getByline, which joins host name, date and author through
 * one two-part format. getHostName in turn falls back to getSourceDomain. Several helpers return
 * null rather than an empty string when there is nothing to show, so callers must handle null.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.util2.AndroidUtils;
import avatar.AvatarBuilder;
import colors.ColorPalette;
import selredex.SectionContributor;
import app.util.StringFormatter;
import app.util.StringUtils;
import app.util.UrlEncoder;
import app.support.TimeUtilsKt;
import app.ads2.IntentLauncher;
import app.ads2.StyledTypefaceSpan;
import app.ads2.TextFitUtils;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.model.Metric;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.Objects;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and one constant table and keeps no instance state. Several methods
 * read the shared FlipboardManager for typefaces, resources, the app context and the current user.
 */
public class SectionTextHelper {
    /**
     * Holds the suffix for each power of 1000, starting at thousands, indexed by exponent minus
     * one. Six entries cover the whole long range, since the largest long is about 9.2 times 1000
     * to the sixth.
     */
    private static final char[] magnitudeSuffixes = {'k', 'M', 'G', 'T', 'P', 'E'};

    /**
     * Sets a medium-typeface span over the first substringLength characters. If the text is
     * shorter than that, it comes back without a span, and a length of 0 adds an empty span.
     * Callers pass the domain or section-name length so that only that leading part is styled.
     */
    private static SpannableString applyLinkSpan(CharSequence charSequence, int substringLength) {
        SpannableString spannableString = new SpannableString(charSequence);

        // Apply the medium typeface to the leading substringLength characters.

        if (charSequence.length() >= substringLength) {
            FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
            Typeface mediumTypeface = flipboardManager.getMediumTypeface();
            spannableString.setSpan(new StyledTypefaceSpan(mediumTypeface), 0, substringLength, 0);
        }
        return spannableString;
    }

    private static String getSourceDomain(FeedItem feedItem) {
        if (feedItem.getHideSourceUrl()) {
            return null;
        }
        String sourceUrl = feedItem.getSourceURL();
        String hostname = UrlEncoder.extractHost(sourceUrl);
        if (hostname != null) {
            if (hostname.startsWith("www.")) {
                hostname = hostname.substring(4);
            } else if (hostname.startsWith("api.")) {
                hostname = hostname.substring(4);
            } else if (hostname.startsWith("m.")) {
                hostname = hostname.substring(2);
            } else if (hostname.startsWith("image.")) {
                hostname = hostname.substring(6);
            }
            if (hostname.contains("cdn.flipboard.com") || hostname.contains("flip.it")) {
                hostname = null;
            }
        }

        return hostname;
    }


    /**
     * Returns null for a bitmap with no width or height. Radii above 25, the upper limit of
     * ScriptIntrinsicBlur, are handled by blurring a downscaled copy. Otherwise the blurred pixels
     * are written back into sourceBitmap and that same object is returned. radius must be
     * positive, since the blur script rejects 0.
     */
    public static Bitmap blur(Context context, final Bitmap sourceBitmap, int radius) {
        if (sourceBitmap.getWidth() < 1 || sourceBitmap.getHeight() < 1) {
            return null;
        }

        boolean needsResize = radius > 25.0f;
        final Bitmap bitmap = blurWithRenderScript(context, sourceBitmap, radius, needsResize);

        return bitmap;
    }

    private static Bitmap blurWithRenderScript(Context context, Bitmap sourceBitmap, int radius, boolean needsResize) {
        int radiusSource = radius;
        Bitmap bitmap = sourceBitmap;
        if (needsResize) {
            // Scales by 25 / radius, so a 1000x800 bitmap at radius 50 becomes 500x400 and is
            // blurred at radius 25. A null result from scaling ends the blur with null.
            bitmap = scaleBitmap(sourceBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), radiusSource);
            if (bitmap == null) {
                return null;
            }

            radiusSource = 25; // Use max radius

        }

        // Each call creates its own RenderScript context and allocations and destroys them before
        // returning, so nothing is kept between blurs.
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setRadius(radiusSource);
        blur.setInput(input);
        blur.forEach(output);
        // Overwrites bitmap, which is the scaled copy when resizing and the caller's source bitmap
        // otherwise.
        output.copyTo(bitmap);
        rs.destroy();
        input.destroy();
        output.destroy();
        blur.destroy();
        return bitmap;
    }

    private static Bitmap scaleBitmap(Bitmap sourceBitmap, int width, int height, int radius) {
        float scale = 25.0f / radius;
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        // A radius large enough to shrink either side below one pixel, or any runtime failure
        // while scaling, makes this return null instead of throwing.
        if (scaledWidth < 1 || scaledHeight < 1) {
            return null;
        }

        try {
            Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
            return scaled;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void setTermsText(TextView termsText, String fromScreen) {
        Resources resources = termsText.getResources();

        CharSequence termsTextLinkified = buildTermsText(resources, fromScreen);
        termsText.setText(termsTextLinkified);
    }

    /**
     * Fills the terms format string with the terms-of-use and privacy-policy URLs from
     * ConfigHolder and parses the result as HTML. It then swaps every resulting URLSpan for a
     * ClickableSpan that opens the link through IntentLauncher, passing the link's visible text,
     * its URL and fromScreen.
     */
    public static CharSequence buildTermsText(Resources resources, String fromScreen) {
        String termsUrl = ConfigHolder.getInstance().getTermsOfUseURLString();
        String privacyUrl = ConfigHolder.getInstance().getPrivacyPolicyURLString();
        String sessionAgreementFormNoLinks = resources.getString(R.string.first_launch_category_picker_terms_format);
        String termsText = StringFormatter.format(sessionAgreementFormNoLinks, termsUrl, privacyUrl);

        CharSequence text = HtmlCompat.fromHtml(termsText, HtmlCompat.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // The spans are collected into an array first, so replacing them inside the loop does not
        // disturb the iteration.
        URLSpan[] spans = spannable.getSpans(0, text.length(), URLSpan.class);
        // replace each URL span with a clickable span that opens the link
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);

            final String spanText = spannable.subSequence(start, end).toString();
            final String spanUrl = span.getURL();

            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    IntentLauncher.openUrl(view.getContext(), spanText, spanUrl, fromScreen);
                }
            };

            // The new span takes the old span's exact range and flags before the old one is
            // removed, so link boundaries stay the same.
            spannable.setSpan(myActivityLauncher, start, end, flags);
            spannable.removeSpan(span);
        }

        return spannable;
    }

    /**
     * Joins all the given bylines together using a human formatting
     *
     * @param bylines List of bylines.
     * @param max     Maximum number of bylines that can be joined. If there are more than {@code max} bylines, it will display
     *                {@code max} bylines and if there are extra ones, it will add "and n other(s)" at the end.
     * @return joint bylines
     */
    public static String joinBylines(List<String> bylines, int max) {
        Context context = FlipboardManager.getFlipboardManager().getAppContext();
        int count = Math.min(max, bylines.size());
        if (count < 1) {
            return null;
        }

        if (count == 1) {
            return StringFormatter.format(context.getString(R.string.toc_magazine_byline), bylines.get(0));
        } else {
            StringBuilder namesBuilder = new StringBuilder();
            // We need to show the last name after "and"
            int lastOneIndex = count - 1;
            for (int i = 0; i < lastOneIndex; i++) {
                namesBuilder.append(bylines.get(i));
                // Commas go only between the names before the last one; for lastOneIndex 2 the
                // builder holds A, B.
                if ((i + 1) < lastOneIndex) {
                    namesBuilder.append(", ");
                }
            }
            if (bylines.size() <= max) {
                // Show the last name without count if it fits all
                return StringFormatter.format(context.getString(R.string.section_cover_by_xx_and_x_format), namesBuilder.toString(), bylines.get(lastOneIndex));
            } else {
                namesBuilder.append(", ").append(bylines.get(lastOneIndex));
                int otherCount = bylines.size() - max;
                return StringFormatter.format(context.getString(otherCount == 1 ? R.string.section_cover_by_x_and_n_other_person_format : R.string.section_cover_by_xx_and_n_others_format), namesBuilder.toString(), otherCount);
            }
        }
    }

    /**
     * A convenience method to return the first item with an image from a list of {@link FeedItem}.
     *
     * @param items     to find an image in
     * @param maxSearch the max number of items to search for an image
     * @return the first image item found
     */
    public static FeedItem findImageItem(List<FeedItem> items, int maxSearch) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        int i = 0;
        for (FeedItem item : items) {
            if (i >= maxSearch) {
                return null;
            }

            if (item.getAvailableImage() != null) {
                return item;
            }

            i++;
        }
        return null;
    }

    /**
     * A null or empty name gives the default avatar drawable. Otherwise the color comes from the
     * name's hash code, so the same name always gets the same color. The label is the name's first
     * character in upper case, drawn in the medium typeface with a corner radius of half the size.
     */
    public static Drawable createAvatarDrawable(Context context, String forName, int size) {
        if (TextUtils.isEmpty(forName)) {
            return AndroidUtils.getDrawableById(context, R.drawable.avatar_default);
        }
        FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
        Typeface mediumTypeface = flipboardManager.getMediumTypeface();
        int color = ColorPalette.colorFor(forName.hashCode());
        String initial = String.valueOf(Character.toUpperCase(forName.charAt(0)));
        return AvatarBuilder.builder()
                .beginConfig()
                .width(size)
                .height(size)
                .useFont(mediumTypeface)
                .endConfig()
                .buildRoundRect(initial, color, size / 2);
    }

    /**
     * There are several possible "authors" for a given item. This method returns one of them based on the
     * order of preference.
     */
    public static String getAuthorName(FeedItem feedItem) {
        String authorName = null;
        if (!feedItem.isStatus()) {

            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            if (authorSectionLink != null) {
                authorName = authorSectionLink.title != null ? authorSectionLink.title : SectionTextHelper.getHostName(feedItem);
            } else {
                authorName = SectionTextHelper.getHostName(feedItem);
            }
        }

        if (authorName == null) {
            authorName = feedItem.getAuthorDisplayName();
        }

        return authorName;
    }

    /**
     * Unless the item hides contributors, collects the section's contributor-type entries with
     * non-blank names and moves the current user's entry to the front. The primary item's author,
     * when named, is then inserted ahead of all of them. Names are not compared, so the item
     * author can also appear as a contributor. The list is never null but may be empty.
     */
    public static List<SectionContributor> getContributors(Section section, FeedItem feedItem) {
        List<SectionContributor> contributorList = new ArrayList<>();

        if (!feedItem.getHideContributors()) {
            if (section != null && section.getContributors() != null) {
                for (Commentary author : section.getContributors()) {
                    String commentTitle = author.authorDisplayName;
                    Image commentImage = author.authorImage;


                    if ("contributor".equals(author.type) && !StringUtils.isBlank(commentTitle)) {
                        SectionContributor contributor = new SectionContributor(commentTitle, commentImage);
                        // getCurrentUser() must return a user here. Each match is inserted at the
                        // front, so if the user id appears more than once, the later entry ends up
                        // first.
                        if (FlipboardManager.getFlipboardManager().getCurrentUser().getUid().equals(author.userid)) {
                            contributorList.add(0, contributor);
                        } else {
                            contributorList.add(contributor);
                        }
                    }
                }
            }
        }

        String itemTitle = feedItem.getPrimaryItem().getAuthorDisplayName();
        Image itemImage = feedItem.getPrimaryItem().getAuthorImage();
        if (!StringUtils.isBlank(itemTitle)) {
            contributorList.add(0, new SectionContributor(itemTitle, itemImage));
        }

        return contributorList;
    }

    public static String getFollowerText(Context context, Metric followers) {
        String followerText;
        // Only a raw count of exactly 1 uses the singular string. Zero and every other value use
        // the format string with the metric's display value.
        if (followers.getRaw() == 1) {
            followerText = context.getString(R.string.follower_header_view_placeholder_singular);
        } else {
            followerText = StringFormatter.format(context.getString(R.string.follower_header_view_placeholder_format), followers.getValue());
        }
        return followerText;
    }

    public static String formatCount(Resources resources, int count, int singularStringId, int pluralStringId) {
        String result = null;
        // Returns null for zero or negative counts. 1 selects the singular resource and any larger
        // count the plural one, so 3 yields the plural format filled with 3.
        if (count > 0) {
            String formatter;
            if (count == 1) {
                formatter = resources.getString(singularStringId);
            } else {
                formatter = resources.getString(pluralStringId);
            }
            result = StringFormatter.format(formatter, count);
        }
        return result;
    }

    public static String formatFollowerCount(Context context, long followers) {
        String ret;
        if (followers == 1) {
            ret = context.getString(R.string.follower_header_view_placeholder_singular);
        } else {
            // The count goes through formatCompactNumber, so 250000 appears as 250k inside the
            // plural string; 0 also takes the plural string.
            ret = context.getString(R.string.follower_header_view_placeholder_format, formatCompactNumber(followers));
        }
        return ret;
    }

    /**
     * Uses three tiers. Below 1000 it prints the plain digits, for example 999. Below 100000 it
     * prints grouped digits in the default locale, for example 12,345 in English. From 100000 on
     * it divides by the matching power of 1000 and adds a suffix. Negative numbers keep their
     * sign, because the tiers test the absolute value but the output uses number.
     */
    public static String formatCompactNumber(long number) {
        double value = Math.abs(number);

        // Smaller than 1000: print as is
        if (value < 1000) {
            return Long.toString(number);
        }

        // Between 1000 and 99999: print with comma separators
        if (value < 100000) {
            return String.format(Locale.getDefault(), "%,d", number);
        }

        // 100K and above: compact format

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());

        // Half-even rounding to at most one decimal, so 1,250,000 gives 1.25, which prints as
        // 1.2M.
        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(1);

        // Gives the whole number of thousands groups; log base 1000 of 1,250,000 is about 2.03, so
        // exp is 2 and the suffix is M. Taking the minimum with the table length keeps the index
        // inside the array.
        int exp = Math.min(magnitudeSuffixes.length, (int) (Math.log(value) / Math.log(1000)));
        char suffix = magnitudeSuffixes[exp - 1];
        double compactValue = number / Math.pow(1000, exp);

        return StringFormatter.format("%s%s", formatter.format(compactValue), suffix);
    }

    public static String getImageCreditText(FeedItem feedItem) {
        String creditText;
        // Uses the image attribution, else the host name, and wraps a non-blank result in the
        // photo-attribution format. A null or blank credit is returned unchanged.
        if (feedItem.getImageAttribution() != null) {
            creditText = feedItem.getImageAttribution();
        } else {
            creditText = SectionTextHelper.getHostName(feedItem);
        }
        if (!StringUtils.isBlank(creditText)) {
            FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
            Resources resources = flipboardManager.getResources();
            String formatter = resources.getString(R.string.section_cover_photo_attribution_format);
            creditText = StringFormatter.format(formatter, creditText);
        }
        return creditText;
    }

    public static CharSequence getFlippedByText(Context context, FeedItem feedItem) {
        // Returns null for a null item. With both a user and a magazine title, the
        // user-in-magazine format is used; with only a user, a single attribution is built. With
        // only a magazine, the same format is used with the item's source domain in the user
        // position; with neither, the source domain stands alone. Every case passes the available
        // author and magazine links, in that order, with the secondary text color.
        if (feedItem != null) {
            FeedSectionLink userSectionLink = feedItem.getAuthorSectionLink();
            FeedSectionLink magazineSectionLink = feedItem.getMagazineSectionLink();

            List<FeedSectionLink> allSectionLinks = new ArrayList<>();
            if (userSectionLink != null) {
                allSectionLinks.add(userSectionLink);
            }
            if (magazineSectionLink != null) {
                allSectionLinks.add(magazineSectionLink);
            }

            String user = userSectionLink == null ? null : userSectionLink.title;
            String magazine = magazineSectionLink == null ? null : magazineSectionLink.title;

            int textColor = AndroidUtils.resolveThemeColor(context, R.attr.textSecondary);
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(magazine)) {
                String userInMagazine = String.format(context.getResources().getString(R.string.flipped_by_user_in_magazine_format), user, magazine);
                return TextFitUtils.formatAttribution(userInMagazine, allSectionLinks, null, null, "social_card", textColor, null);
            } else if (!TextUtils.isEmpty(user) && TextUtils.isEmpty(magazine)) {
                CharSequence userAttribution = TextFitUtils.formatSingleAttribution(user, allSectionLinks, null, null, "social_card", textColor, false, null);
                return userAttribution;
            } else if (TextUtils.isEmpty(user) && !TextUtils.isEmpty(magazine)) {
                String sourceDomain = feedItem.getSourceDomain();
                String sourceInMagazine = String.format(context.getResources().getString(R.string.flipped_by_user_in_magazine_format), sourceDomain, magazine);
                return TextFitUtils.formatAttribution(sourceInMagazine, allSectionLinks, null, null, "social_card", textColor, null);
            } else {
                // neither a user title nor a magazine title is available
                return TextFitUtils.formatAttribution(feedItem.getSourceDomain(), allSectionLinks, null, null, "social_card", textColor, null);
            }
        } else {
            return null;
        }
    }

    /**
     * Attribution showing date created, domain and author when available.
     */
    private static CharSequence getByline(Context context, FeedItem feedItem, boolean showDate, boolean showAuthor) {
        String domain = getHostName(feedItem);
        String authorName = feedItem.getAuthorDisplayName();
        boolean hasDomain = domain != null;
        boolean hasAuthorName = authorName != null;

        CharSequence attributionText;
        if (feedItem.isStoryboardSection()) {
            if (!TextUtils.isEmpty(authorName)) {
                attributionText = StringFormatter.format(context.getString(R.string.toc_magazine_byline), authorName);
                if (showDate && !feedItem.hideTimelineDate()) {
                    attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context));
                }
            } else {
                attributionText = domain;
                if (showDate && !feedItem.hideTimelineDate()) {
                    attributionText = TextUtils.isEmpty(domain) ? TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context) : StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), domain, TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context));
                }
            }
        } else {
            // don't show author if author is same as domain.
            if (hasDomain && hasAuthorName && authorName.equalsIgnoreCase(domain)) {
                hasAuthorName = false;
            }

            attributionText = domain;
            if (feedItem.isAttributionYouTube()) {
                ItemFromServer primaryItem = feedItem.getPrimaryItem();
                String youtube = context.getString(R.string.youtube);
                String authorDisplayName;
                // For items from the youtube service the name comes from the primary item. A
                // missing name becomes empty, and trim removes the surrounding whitespace that
                // leaves.
                if (Objects.equals(feedItem.getService(), "youtube")) {
                    authorDisplayName = primaryItem.getAuthorDisplayName();
                } else {
                    authorDisplayName = feedItem.getAuthorDisplayName();
                }
                if (authorDisplayName == null) {
                    authorDisplayName = "";
                }
                attributionText = context.getString(R.string.on_service, authorDisplayName, youtube).trim();
            } else {
                // Without a domain, a non-YouTube attribution starts null so that the date or
                // author alone can fill it.
                if (!hasDomain) {
                    attributionText = null;
                }
            }

            // Without the date, the text passes on unchanged to the author step.
            if (!showDate || feedItem.hideTimelineDate()) {
                // use host and author name without date
            } else if (!TextUtils.isEmpty(attributionText)) {
                attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context));
            } else {
                // no attribution text: show only the date
                attributionText = TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context);
            }

            if (showAuthor && hasAuthorName) {
                if (!TextUtils.isEmpty(attributionText)) {
                    attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, authorName);
                } else {
                    attributionText = authorName;
                }
            }

            if (hasDomain) {
                // The span is applied after the date and author are appended, but it covers only
                // the leading domain length. YouTube attributions get a zero-length span because
                // their text no longer starts with the domain.
                attributionText = applyLinkSpan(attributionText, feedItem.isAttributionYouTube() ? 0 : domain.length());

                String itemPrice = feedItem.getItemPrice();
                if (!TextUtils.isEmpty(itemPrice)) {
                    attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), itemPrice, attributionText);
                }
            }
        }

        return attributionText;
    }

    public static CharSequence getAttributionText(Context context, Section section, FeedItem feedItem, int fontColor, boolean showDate, boolean showAuthor, boolean singleLine) {
        // Returns null for a null item. When the item has an author section link, the text is
        // built from that link's title, the date and the author name. For single-line layouts it
        // is then run through TextFitUtils with the item's author section links. Without such a
        // link, the work goes to getByline.
        if (feedItem == null) {
            return null;
        }

        boolean hasSectionLink = false;
        boolean hasAuthorName;
        CharSequence attributionText;

        FeedSectionLink sectionLink = feedItem.getAuthorSectionLink();
        if (sectionLink != null) {
            String sectionName = sectionLink.title;
            // A title containing the excluded CDN host is treated as missing.
            if (sectionName != null && sectionName.contains("cdn.flipboard.com")) {
                sectionName = null;
            }
            String authorName = feedItem.getAuthorDisplayName();

            hasSectionLink = !TextUtils.isEmpty(sectionName);
            hasAuthorName = !TextUtils.isEmpty(authorName);

            // With a null section, nothing counts as the current section. When the link is the
            // current section, its title is left out and no spans are added below.
            boolean sectionLinkIsCurrentSection = section != null && section.isSameSection(sectionLink);

            if (hasSectionLink && !sectionLinkIsCurrentSection) {
                // This comparison is exact and case-sensitive, unlike the case-insensitive check
                // in getByline.
                if (hasAuthorName && sectionName.equals(authorName)) {
                    hasAuthorName = false;
                }
                attributionText = sectionName;
            } else {
                attributionText = null;
            }

            if (!showDate || feedItem.hideTimelineDate()) {
                // use host and author name without date
            } else {
                String formattedDate = TimeUtilsKt.getRelativeTimeTiny(feedItem.getDateCreated(), context);
                if (TextUtils.isEmpty(attributionText)) {
                    // no attribution text: show only the date
                    attributionText = formattedDate;
                } else {
                    attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, formattedDate);
                }
            }

            if (hasAuthorName && showAuthor) {
                if (!TextUtils.isEmpty(attributionText)) {
                    attributionText = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, authorName);
                } else {
                    attributionText = authorName;
                }
            }

            if (singleLine && !TextUtils.isEmpty(attributionText) && !sectionLinkIsCurrentSection) {
                // The leading section-name characters get the medium typeface, or an empty span
                // when there is no section name. Only author links that have a remote id are
                // passed on.
                SpannableString lastSectionTitle = applyLinkSpan(attributionText, hasSectionLink ? sectionName.length() : 0);
                // now process the linked sections
                List<FeedSectionLink> sectionList = new ArrayList<>();
                for (FeedSectionLink flintLink : feedItem.getSectionLinks()) {
                    if (flintLink.isAuthor()) {
                        if (flintLink.remoteid != null) {
                            sectionList.add(flintLink);
                        }
                    }
                }

                attributionText = TextFitUtils.formatLinkedAttribution(lastSectionTitle, sectionList, section, feedItem.getFlintAd(), "sectionLink", fontColor, false, FlipboardManager.getFlipboardManager().getBoldTypeface());
            }
        } else {
            attributionText = getByline(context, feedItem, showDate, showAuthor);
        }

        return attributionText;
    }

    public static String getHostName(FeedItem feedItem) {
        String hostName = null;
        // Prefers the item's host display name unless it contains the excluded CDN host, then
        // falls back to getSourceDomain. Returns null when neither gives a name.
        if (feedItem.getHostDisplayName() != null && !feedItem.getHostDisplayName().contains("cdn.flipboard.com")) {
            hostName = feedItem.getHostDisplayName();
        } else {
            String domain = getSourceDomain(feedItem);
            if (domain != null) {
                hostName = domain;
            }
        }
        return hostName;
    }

    public static String getSourceLabel(Section section, FeedItem feedItem) {
        String authorName = feedItem.getAuthorDisplayName();

        // Source sections return the author name alone, possibly null. Otherwise, domain
        // example.com with author Jane gives example.com / Jane. An author name that contains the
        // domain, or a missing domain, gives the author alone; a missing author gives the domain,
        // possibly null.
        if (section.isSourceSection()) return authorName;

        String sourceLabel = getSourceDomain(feedItem);

        if (TextUtils.isEmpty(authorName))
            return sourceLabel;  // there's no better label

        if (TextUtils.isEmpty(sourceLabel) || authorName.contains(sourceLabel)) // we don't have a good alt
            return authorName;

        return sourceLabel + " / " + authorName;
    }

    /**
     * Returns the stripped excerpt of the feedItem prefixed with the author name followed by "•" if it
     * is available.
     */
    public static String getExcerptWithAuthor(FeedItem feedItem) {
        String excerpt = feedItem.getStrippedExcerptText();
        String authorName = feedItem.getAuthorDisplayName();
        String attributionAuthorName = getAuthorName(feedItem);

        // don't repeat author name from attribution text
        if (attributionAuthorName != null && authorName != null && (attributionAuthorName.contains(authorName) || authorName.contains(attributionAuthorName))) {
            authorName = null;
        }

        if (authorName != null) {
            if (excerpt != null) {
                excerpt = authorName + " \u2022 " + excerpt;
            } else {
                excerpt = authorName;
            }
        }
        // Null when both the excerpt and the author prefix are missing.
        return excerpt;
    }

    public static String getItemTitle(FeedItem feedItem) {
        return getTitleOrDefault(feedItem, null);
    }

    public static String getTitleOrDefault(FeedItem feedItem, String defaultTitle) {
        // Items flagged by isSelreDex always get defaultTitle. Others use the first non-blank
        // value among the title, the primary item's plain text and the stripped excerpt, then the
        // first URL. If all of these are missing, the default stays.
        String itemTitle = defaultTitle;
        if (!feedItem.isSelreDex()) {
            if (!StringUtils.isBlank(feedItem.getTitle())) {
                itemTitle = feedItem.getTitle();
            } else {
                String plainTextItemTitle = feedItem.getPrimaryItem().getPlainText();
                if (!StringUtils.isBlank(plainTextItemTitle)) {
                    itemTitle = plainTextItemTitle;
                } else if (!StringUtils.isBlank(feedItem.getStrippedExcerptText())) {
                    itemTitle = feedItem.getStrippedExcerptText();
                } else if (feedItem.getUrls() != null && !feedItem.getUrls().isEmpty()) {
                    itemTitle = feedItem.getUrls().get(0);
                }
            }
        }
        return itemTitle;
    }

    public static void loadImage(Context context, String title, String imageUrl, FLMediaView imageView, int size, int scaleType) {

        // Passes -1 as the fallback placeholder argument.
        loadImageSized(context, title, imageUrl, imageView, size, scaleType, -1);
    }

    public static void loadImageSized(Context context, String title, String imageUrl, FLMediaView imageView, int size, int scaleType, int fallbackPlaceholder) {
        // The generated avatar is built on every call. It is shown directly when there is no image
        // URL and used as the placeholder while the URL loads.
        Drawable avatarDrawable = createAvatarDrawable(context, title, size);

        if (TextUtils.isEmpty(imageUrl)) {
            // no image URL: show the generated avatar
            imageView.setDrawable(avatarDrawable);
        } else {
            ImageLoader.with(context).load(imageUrl).placeholder(avatarDrawable).resize(scaleType, fallbackPlaceholder).into(imageView);
        }
    }

    /**
     * Uses the image's own URL when there is one. Otherwise, for any named service other than
     * flipboard, it takes icon64OpaqueURL from that service's config entry or the default entry. A
     * null service, or flipboard, with no image gives null.
     */
    public static String getImageUrl(Image image, String service) {
        String imageUrl = null;
        if (image != null) {
            imageUrl = image.getImage();
        }
        if (imageUrl == null && service != null && !service.equals("flipboard")) {
            imageUrl = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(service).icon64OpaqueURL;
        }
        return imageUrl;
    }


}
