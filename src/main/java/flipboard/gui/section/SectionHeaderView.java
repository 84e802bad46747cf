/*
 * Stacks a section's header pieces in one container: an optional toolbar and topic bar at the top,
 * a single header content view, and a divider line at the bottom. Each add method builds one kind
 * of header content (profile, section info, community follow bar, franchise bar), adds it as a
 * child and records it as headerContent, the only content view that onMeasure and onLayout size
 * and place. The bottom line is found in onFinishInflate, so the profile, section info and follow
 * methods and showTopicBar must run after inflation. The stacked flag, set by the profile and
 * follow headers, makes the toolbar overlay the content instead of sitting above it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.flipboard.data.models.ValidSectionLink;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.reactivex.rxjava3.functions.Consumer;
import ads.BoardActions;

import app.ads2.IntentLauncher;
import app.util.StringFormatter;
import app.util.StringUtils;

import community.CommunityGroupHeaderView;

import followers.FollowersSheetContent;

import header.SectionInfoView;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.service.FeedAdManager;
import flipboard.service.Section;
import flipboard.space.TopicSpacePage;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SectionHeaderView extends MarginLayout {
    private FLToolbar toolbar;
    private View headerContent;
    /**
     * Same view as topicBarView; topicBar is the one measured and laid out, while topicBarView
     * guards against inflating it twice.
     */
    private View topicBar;
    /**
     * When true, the measured height is the largest of toolbar, topic bar and content-plus-line
     * rather than their sum.
     */
    private boolean stacked;
    private View bottomLine;
    private View topicBarView;
    
    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the profile header: a metric bar whose taps open the matching lists, a profile view
     * that shows the follower count and opens a followers sheet, and metrics filled in from the
     * section's sidebar groups as they are emitted.
     */
    public void addProfileHeader(final Section section) {
        View _headerContent = LayoutInflater.from(getContext()).inflate(R.layout.section_header_profile, this, false);

        final ProfileHeaderView profileHeaderView = (ProfileHeaderView) _headerContent.findViewById(R.id.section_header_profile_header);
        final MetricBar metricBar = (MetricBar) _headerContent.findViewById(R.id.section_header_profile_metric_bar);
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String metricType) {
                String userId = section.getUserId();
                // Video and package lists open by section id with the path slashes percent-encoded
                // as %2F; without a user id nothing opens. Unknown metric types are ignored.
                switch (metricType) {
                    case "favorite":
                        IntentLauncher.showFavorites(getContext(), userId, "profile");
                        break;
                    case "magazineCount":
                        IntentLauncher.showMagazines(getContext(), section, "profile");
                        break;
                    case "videos":
                        if (userId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fvideos%2F" + userId).launch(getContext(), "profile");
                        }
                        break;
                    case "packageCount":
                        if (userId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fpackage%2F" + userId).launch(getContext(), "profile");
                        }
                        break;
                }
                return null;
            }
        });

        // Placeholder metric, removed once the real metrics arrive
        Metric placeholder = new Metric("placeholder", "", 0, "");
        metricBar.addMetric(placeholder);

        section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup group : sidebarGroups) {
                        List<Metric> metrics = group.metrics;
                        if (metrics != null && !metrics.isEmpty()) {
                            metricBar.removeMetric("placeholder");
                            int counter = 0;
                            List<Metric> metricsL = new ArrayList<>(group.metrics.size());
                            // For metrics [follower, articles, favorite, magazineCount, videos,
                            // packageCount], follower goes to the profile header as formatted
                            // text, the next four go to the bar and packageCount is dropped;
                            // "fediverseFollowers" is never added and uses no slot. The counter
                            // restarts for each group.
                            for (Metric metric : group.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    String followersCount = StringFormatter.format(getResources().getString(R.string.follower_header_view_placeholder_format), metric.getValue());
                                    profileHeaderView.setFollowersCount(followersCount);
                                } else if (counter < 4 && !"fediverseFollowers".equals(metric.getType())) {
                                    metricsL.add(metric);
                                    counter++;
                                }
                            }
                            // The second argument returns true only for the "articles" id.
                            metricBar.addMetrics(metricsL, new Function1<String, Boolean>() {
                                @Override
                                public Boolean invoke(String menuId) {
                                    return "articles".equals(menuId);
                                }
                            });

                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // Each tap creates a new bottom sheet listing the profile user's followers.
        profileHeaderView.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                final Context context = getContext();
                BottomSheetDialog dialog = new BottomSheetDialog(context);
                dialog.setContentView(new FollowersSheetContent(context, section.getUserId()).getRootView());
                dialog.show();
                return null;
            }
        });

        profileHeaderView.bindSection(section);

        addView(_headerContent);
        // The profile header is stacked, so a toolbar overlays it rather than adding to the
        // height.
        stacked = true;
        bottomLine.setVisibility(VISIBLE);
        headerContent = _headerContent;
    }

    /**
     * Makes a section info view the header content; stacked is left unchanged, so with its default
     * of false the toolbar and topic bar heights are added above it.
     */
    public void addSectionInfo(Section section, Section currentSectionWP, String link, List<ValidSectionLink> activityLinks, TopicSpacePage.ParcelableState scrollState, Function1<ValidSectionLink, Unit> listener) {
        SectionInfoView sectionInfoView = new SectionInfoView(getContext());
        sectionInfoView.setItem(section, currentSectionWP, link, activityLinks, scrollState, listener);
        addView(sectionInfoView);
        bottomLine.setVisibility(VISIBLE);
        headerContent = sectionInfoView;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomLine = findViewById(R.id.bottom_line);
    }

    /**
     * Toolbar and topic bar are both placed at the top padding edge, overlapping each other; the
     * bottom line sits against the bottom padding edge, and the content's bottom edge is
     * containerBottom minus what layoutBottom returns for the line. Each view is centered
     * horizontally within the padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padTop = getPaddingTop();
        int padBottom = getPaddingBottom();
        int padLeft = getPaddingLeft();
        int padRight = getPaddingRight();
        int containerBottom = b - t - padBottom;
        int containerRight = r - l - padRight;

        int bottom = padTop;
        MarginLayout.layoutTop(toolbar, bottom, padLeft, containerRight, Gravity.CENTER_HORIZONTAL);
        MarginLayout.layoutTop(topicBar, bottom, padLeft, containerRight, Gravity.CENTER_HORIZONTAL);

        bottom = containerBottom - MarginLayout.layoutBottom(bottomLine, containerBottom, padLeft, containerRight, Gravity.CENTER_HORIZONTAL);
        MarginLayout.layoutBottom(headerContent, bottom, padLeft, containerRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildView(topicBar, widthMeasureSpec, heightMeasureSpec);
        measureChildView(headerContent, widthMeasureSpec, heightMeasureSpec);
        measureChildView(bottomLine, widthMeasureSpec, heightMeasureSpec);

        int totalHeight;
        if (stacked) {
            totalHeight = Math.max(Math.max(MarginLayout.heightOf(toolbar), MarginLayout.heightOf(topicBar)), MarginLayout.heightOf(headerContent) + MarginLayout.heightOf(bottomLine));
        } else {
            totalHeight = MarginLayout.heightOf(toolbar) + MarginLayout.heightOf(topicBar) + MarginLayout.heightOf(headerContent) + MarginLayout.heightOf(bottomLine);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
    }

    /**
     * Only one toolbar child is kept: the previous one is removed before the new one is added and
     * stored.
     */
    public void setToolbar(FLToolbar newToolbar) {
        if (toolbar != null) {
            removeView(toolbar);
        }
        toolbar = newToolbar;
        addView(newToolbar);
    }

    /**
     * Children added without layout params, such as the toolbar, section info and follow views,
     * get margin params filling the width and wrapping their height.
     */
    @Override
    protected ViewGroup.MarginLayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The topic bar is inflated and added only on the first call; later calls reuse it and just
     * rebind the title text and the up and more listeners, giving all three the same text color.
     */
    public void showTopicBar(CharSequence text, int color, OnClickListener backListener, OnClickListener metaListener) {
        bottomLine.setVisibility(VISIBLE);
        Context context = getContext();
        if (topicBarView == null) {
            topicBarView = topicBar = LayoutInflater.from(context).inflate(R.layout.section_header_bar_topic, this, false);
            addView(topicBarView);
        }
        TextView upButton = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_up_button);
        upButton.setOnClickListener(backListener);
        upButton.setTextColor(color);

        TextView textView = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_title);
        textView.setText(text);
        textView.setTextColor(color);

        TextView metaButton = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_more);
        metaButton.setOnClickListener(metaListener);
        metaButton.setTextColor(color);
    }

    /**
     * Uses a community group header as content and switches to stacked measuring.
     */
    public void addFollowBar(final Section section) {
        CommunityGroupHeaderView communityGroupHeaderView = new CommunityGroupHeaderView(getContext());
        communityGroupHeaderView.bindSection(section);
        addView(communityGroupHeaderView);
        bottomLine.setVisibility(VISIBLE);
        headerContent = communityGroupHeaderView;
        stacked = true;
    }


    /**
     * Builds a franchise header from franchiseArgs: a title, an optional opt-out button, an
     * optional header image, a promoted line, and a more link that opens the franchise's section
     * when remoteId is set. It leaves stacked unchanged.
     */
    public void addFranchiseBar(final Section section, final FranchisePageArgs franchiseArgs) {
        final Context context = getContext();
        final View franchiseHeaderView = LayoutInflater.from(context).inflate(R.layout.actionbar_franchise, this, false);
        ConstraintLayout constraintLayout = (ConstraintLayout) franchiseHeaderView.findViewById(R.id.actionbar_franchise_constraint_root);
        final FLTextView promotedText = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_promoted_text);
        FLTextView titleText = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_title);
        final FLTextView moreText = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_more_text);
        FLChameleonImageView optOutButton = (FLChameleonImageView) constraintLayout.findViewById(R.id.actionbar_franchise_opt_out);
        final FLChameleonImageView headerImageView = (FLChameleonImageView) constraintLayout.findViewById(R.id.actionbar_franchise_header_image);
        String remoteId = franchiseArgs.remoteId;
        final String title = franchiseArgs.title;
        final Note reason = franchiseArgs.item.getReason();
        final FeedItem item = franchiseArgs.item;
        titleText.setText(title);

        // The opt-out button shows only when the item carries an opt-out link; the tap needs a
        // section and casts the view's context to the app's activity class, so this view must live
        // in one.
        final FeedSectionLink optOutLink = item.getOptOutSectionLink();
        if (optOutLink != null) {
            optOutButton.setVisibility(View.VISIBLE);
            optOutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        BoardActions.optOut((FlipboardActivity) getContext(), section, item, optOutLink, title);
                    }
                }
            });
        } else {
            optOutButton.setVisibility(View.GONE);
        }

        FeedItemRenderHints renderHints = item.getGroupRenderHints();
        String promotedString = null;
        // Without render hints the header image keeps its inflated visibility, and the promoted
        // line can only come from ad data.
        if (renderHints != null) {
            final Image headerImage = renderHints.headerImage;
            if (headerImage != null) {
                headerImageView.setVisibility(View.VISIBLE);
                // Ad header images load through the ad image path; if the ad names an author,
                // tapping the image reports a "logo" click to the custom template ad when there is
                // one and opens that author's profile section.
                if (item.getFlintAd() != null) {
                    ImageLoader.with(context).forAd().loadImage(headerImage).into(headerImageView);
                    if (item.getAuthorUsername() != null) {
                        final FeedItem adItem = item;
                        headerImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (adItem.getDfpNativeCustomTemplateAd() != null) {
                                    adItem.getDfpNativeCustomTemplateAd().performClick("logo");
                                }
                                SectionLauncher.fromSectionIdWithUsage(Section.profileSectionId(adItem.getAuthorUsername(), adItem.getService()), "profile", null, null, null, null, null, adItem.findAdditionalUsage()).launch(context, "advertisement");
                            }
                        });
                    }
                } else {
                    ImageLoader.with(context).loadImage(headerImage).into(headerImageView);
                    headerImageView.setOnClickListener(null);
                }
                // hide the more text and opt-out button when a header image is shown
                moreText.setVisibility(View.GONE);
                optOutButton.setVisibility(View.GONE);
            } else {
                headerImageView.setVisibility(View.GONE);
            }
        }

        // Ads take the reason note's text first, else presentedBy or the default presented-by
        // string followed by the advertiser name, e.g. no presentedBy and advertiser X gives
        // "<presented by> X"; ads also turn off all-caps. Other items use the render hints'
        // subtitle.
        if (item.getFlintAd() != null) {
            if (reason != null) {
                promotedString = reason.getText();
            } else if (item.getAdvertiserName() != null) {
                String preAdvertiserName = item.getPresentedBy() != null ? item.getPresentedBy() : context.getResources().getString(R.string.presented_by);
                promotedString = preAdvertiserName + " " + item.getAdvertiserName();
            }
            promotedText.setAllCaps(false);
        } else {
            if (renderHints != null) {
                promotedString = renderHints.subtitle;
            }
        }
        // With no promoted line, the title's end is reattached to the more link's start through a
        // cloned ConstraintSet so it takes the freed space, and it may wrap to two lines.
        if (StringUtils.isBlank(promotedString)) {
            promotedText.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.actionbar_franchise_title, ConstraintSet.END,
                    R.id.actionbar_franchise_more_text, ConstraintSet.START);
            constraintSet.applyTo(constraintLayout);
            titleText.setMaxLines(2);
        } else {
            promotedText.setVisibility(View.VISIBLE);
            promotedText.setText(promotedString);
        }

        // A header image has already hidden the more link, and setting the listener here does not
        // show it again.
        if (remoteId == null) {
            moreText.setVisibility(View.GONE);
        } else {
            constraintLayout.setBackgroundResource(R.drawable.rich_item_white_selector);
            final String sectionId = remoteId;
            final String franchiseTitle = title;
            final FeedItem franchiseItem = item;
            // A tap opens the franchise section with this section as referrer and the ad attached,
            // then reports the item's click tracking URLs.
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionLauncher.fromSectionIdWithReferrer(sectionId, null, franchiseTitle, null, null, franchiseItem.getFlintAd(), section).launch(context, "franchise_more");
                    FeedAdManager.trackClicks(franchiseItem.getClickTrackingUrls(), franchiseItem.getFlintAd());
                }
            });
        }

        addView(franchiseHeaderView);
        headerContent = franchiseHeaderView;
    }
}
