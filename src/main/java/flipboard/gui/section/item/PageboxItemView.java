/*
 * Shows one pagebox card and launches the action it advertises when tapped. setPagebox stores the
 * group and its render hints, and makes the hints' type string the view's item. bindItem turns
 * that string into a button label and fills in the title, body and background; onClick switches on
 * the same string to start the matching screen. bind only records the section's remote id, which
 * goes into the tap event that is logged before each launch.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.ads2.BriefingLauncher;
import app.ads2.IntentLauncher;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.EditProfileActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.TopicItem;
import flipboard.core.R;
import flipboard.gui.GenericItemView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;

/**
 * Allows clients to launch one of a known set of actions
 */
public class PageboxItemView extends GenericItemView<String> implements PageboxView,
        View.OnClickListener {
    /**
     * Set by setPagebox and read by bindItem and logTapEvent, so setPagebox has to run before
     * either of them.
     */
    private SidebarGroup sidebarGroup;
    private SidebarGroup.RenderHints renderHints;
    /**
     * Remote id from the last bind that had a non-null section. A null section leaves the previous
     * id in place. It stays null until such a bind and is sent as the tap event's section id.
     */
    private String sectionId;

    public PageboxItemView(Context context) {
        super(context);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        if (section != null) {
            sectionId = section.getRemoteId();
        }
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // With no type set there is nothing to launch, and no tap is logged.
        if (item == null) {
            return;
        }

        // Logged before the switch, so a type that matches no case is still recorded as a tap but
        // opens nothing.
        logTapEvent();
        switch (item) {
            case "pageboxCreateAccount":
                // Boxer builds open a briefing screen for account creation; other builds go to the
                // login activity.
                if (FlipboardManager.getFlipboardManager().isBoxerBuild()) {
                    BriefingLauncher.openBriefing(getContext(), "pagebox", "briefing_plus_pagebox_create_account_edu");
                } else {
                    AccountLoginActivity.startWithBriefingOf(getContext(), false, false, "pagebox",
                            new TopicItem(null));
                }
                break;
            case "pageboxAddService": {
                String title = getResources().getString(R.string.connected_accounts);
                Intent intent = GenericFragmentActivity.createIntent(getContext(), title, 2, "pagebox");
                getContext().startActivity(intent);
                break;
            }
            case "pageboxCompleteProfile": {
                Intent intent = new Intent(getContext(), EditProfileActivity.class);
                getContext().startActivity(intent);
                break;
            }
            case "pageboxFindFriends": {
                IntentLauncher.openFindPeople(getContext(), FlipboardManager.getFlipboardManager().getCurrentUser().userId, "pagebox");
                break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Taps on the background image and on the button both reach onClick.
        backgroundView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    @Override
    protected void bindItem() {
        int actionResId = 0;
        // The four types here match the four cases in onClick, which keeps each label paired with
        // its action.
        switch (item) {
            case "pageboxCreateAccount":
                actionResId = R.string.edu_create_an_account_button;
                break;
            case "pageboxAddService":
                actionResId = R.string.edu_add_social_account_button;
                break;
            case "pageboxCompleteProfile":
                actionResId = R.string.edit_profile;
                break;
            case "pageboxFindFriends":
                actionResId = R.string.edu_find_friends_button;
                break;
        }
        // The title and body come from the group, and the background comes from its render hints.
        titleView.setText(sidebarGroup.title);
        bodyView.setText(sidebarGroup.description);
        buttonView.setText(actionResId);
        ImageLoader.from(getContext()).load(renderHints.backgroundImage).into(backgroundView);
        headerIconView.setImageResource(R.drawable.ic_logo);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        this.sidebarGroup = sidebarGroup;
        renderHints = sidebarGroup.getPageboxHints();
        // The render hints' type becomes the view's item, which is the string that bindItem and
        // onClick switch on.
        setItem(renderHints.type);
    }

    private void logTapEvent() {
        // Sends one section-category tap event carrying the section id, the pagebox type as
        // display style, the group's usage type and the hints' page index.
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap,
                UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .submit();
    }
}
