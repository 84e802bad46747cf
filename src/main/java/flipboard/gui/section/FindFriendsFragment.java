/*
 * Lists suggested people to follow, taken either from a follow endpoint paged by a page key or
 * from server lookups of the device contacts' email addresses. When nothing is found it shows an
 * empty state with an invite or login button. loadMore starts a fetch, and onSuccess or onError
 * receives it; both hand their state changes to FlipboardManager.postRunnable, which then
 * refreshes the adapter and the empty state. UserListAdapter reads the items list and the hasMore
 * flag directly and adds a loading row while hasMore is true; the scroll listener calls loadMore
 * once that row is visible. readContactEmails and onDestroy share the contacts cursor under the
 * fragment's lock.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.StringFormatter;
import app.util.StringUtils;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.core.R;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountSession;
import flipboard.service.ConfigHolder;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionRequest;
import flipboard.service.UserScoped;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;

import flipboard.util.SocialHelper;

import serialization.BinaryDecoder;

import io.reactivex.rxjava3.functions.Consumer;
import scheduler.MainThreadScheduler;

import rx.LifecycleUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FindFriendsFragment extends BaseFragment implements FlapClient.ResultCallback<Map<String, Object>> {

    /**
     * Accumulated results of every page. UserListAdapter reads this list directly; it is only
     * appended to inside the runnable posted by onSuccess, right before notifyDataSetChanged.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<FeedSectionLink>();
    /**
     * Launches the service login screen; a successful result marks the next lookup for usage reporting.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        (activityResult) -> onInviteResult(activityResult)
    );
    private LinearLayoutManager layoutManager;
    /**
     * Contacts query opened lazily by readContactEmails and kept open across pages, so each lookup
     * continues from the next unread contact; onDestroy closes it.
     */
    private Cursor contactsCursor;
    private ContentResolver contentResolver;
    String uid;
    /**
     * True while more results may exist; it adds the loading row in UserListAdapter and gates
     * loadMore. It is set false when a page has no key (except in email mode), when the contacts
     * run out, after an error, or when an external service has no connected account.
     */
    boolean hasMore = true;
    /**
     * Continuation key from the last follow-list page, sent with the next fetchFollowList call;
     * null asks for the first page.
     */
    String pageKey;
    /**
     * Set by loadMore and cleared when the result arrives, so scroll events cannot start a second
     * request meanwhile; it also keeps the empty view hidden while the first page loads.
     */
    boolean loading;
    /**
     * Set by onError and cleared by an account event for this service; while set, the empty view
     * shows an error message and no button.
     */
    boolean loadFailed;
    /**
     * Set by a successful login result; the next success or error is then reported as a usage
     * event, which clears it again.
     */
    private boolean inviteSent = false;
    String sourceTag;
    FlapClient.FollowEndpoint listType;
    /**
     * Null or "flipboard" selects Flipboard's own follow graph; any other id names an external
     * account service.
     */
    String serviceId;
    private RecyclerView userList;
    private ViewGroup emptyView;
    private TextView emptyTitleView;
    private TextView emptyButton;
    UserListAdapter adapter;


    /**
     * Makes the empty-state button share the invite email text through SocialHelper; the click
     * does nothing once the fragment has no host activity.
     */
    private void showInviteButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(R.string.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlipboardActivity activity = getHostActivity();
                if (activity != null) {
                    SocialHelper.sendText(activity, getString(R.string.follow_invite_email_subject), getString(R.string.follow_invite_email_body_html), null);
                }
            }
        });
    }

    private void onInviteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            inviteSent = true;
        }
    }

    /**
     * Records connect_find_friends for serviceId: success 1 with num_items set to the list size,
     * or success 0 when items is null, as after an error or an undecodable reply. Clearing
     * inviteSent means only the first lookup after a login is reported.
     */
    private void reportFindFriendsUsage(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
            .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        inviteSent = false;
    }

    /**
     * Collects addresses one contact at a time until at least max are gathered or the contacts run
     * out. The check runs before each contact, so a contact with several addresses can overshoot:
     * with max 3, two already collected and a contact holding two addresses, four are returned.
     * The first call needs an attached activity to get the content resolver.
     */
    public ArrayList<String> readContactEmails(int max) {
        ArrayList<String> emails = new ArrayList<String>();
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        String[] contactCursorQueryArgs = new String[1];
        // hasMore also ends the loop at once when an earlier call has already exhausted the
        // cursor.
        while (emails.size() < max && hasMore) {
            String id;
            // The lock matches onDestroy, so the cursor is not advanced while it is being closed;
            // a closed cursor counts as exhausted.
            synchronized (this) {
                if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                    hasMore = false;
                    break;
                }

                id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            contactCursorQueryArgs[0] = id;
            // Fetches every email row for this contact id, passed as a bound selection argument.
            Cursor emailsCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", contactCursorQueryArgs, null);
            while (emailsCursor.moveToNext()) {
                String email = emailsCursor.getString(
                    emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                // Null or empty addresses are skipped and do not count toward max.
                if (!StringUtils.isNullOrEmpty(email)) {
                    emails.add(email);
                }
            }
            emailsCursor.close();
        }
        return emails;
    }

    /**
     * Round-trips the raw map through JSON into a UserListResult; a null result is handled like an
     * empty page with no page key. The usage report is sent immediately, while the list, key and
     * flag updates are posted together with the adapter refresh.
     */
    @Override
    public void onSuccess(Map<String, Object> stringObjectMap) {
        final UserListResult result = BinaryDecoder.fromJson(BinaryDecoder.toJson(stringObjectMap), UserListResult.class);
        final List<FeedSectionLink> list = result != null ? result.items : null;
        if (inviteSent) {
            reportFindFriendsUsage(list);
        }
        final String pageKey = result != null ? result.pageKey : null;
        FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (list != null) {
                    items.addAll(list);
                }
                FindFriendsFragment.this.pageKey = pageKey;
                // In email mode the contacts cursor drives paging, not the page key, so a missing
                // key does not end the list; readContactEmails clears hasMore instead.
                if (pageKey == null && listType != FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }


    /**
     * Starts at most one request at a time, and none once hasMore is false. Email mode first reads
     * a batch of contact emails, sized by the configured maximum per lookup, in a scheduled
     * runnable, then posts the fetchSuggestedFromEmail call. Other modes call fetchFollowList with
     * the current pageKey. Either way this fragment receives the result.
     */
    public void loadMore() {
        if (hasMore && !loading) {
            loading = true;
            if (listType == FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> emails = readContactEmails(ConfigHolder.get().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                FlapClient flapClient = FlipboardManager.getFlipboardManager().getIoHelper();
                                flapClient.fetchSuggestedFromEmail(uid, emails, serviceId, FindFriendsFragment.this);
                            }
                        });
                    }
                });
            } else {
                // A missing service id counts as Flipboard: null or "flipboard" gives true,
                // "twitter" gives false.
                boolean flipboardFollow = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager.getFlipboardManager().getIoHelper().fetchFollowList(uid, pageKey, listType, flipboardFollow, serviceId, this);
            }
        }
    }

    /**
     * Shows the empty view only when nothing is loaded and no request is pending, then fills in
     * its title and button. After a failure it picks an error or offline message from the network
     * state. Otherwise only the current user's own lists get text. Suggestions for an external
     * service without an account offer a login. Flipboard suggestions, suggestions from a
     * connected service and email suggestions offer an invite. For other users' lists the title
     * and button are left unchanged.
     */
    void updateEmptyState() {
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            userList.setVisibility(View.GONE);
        } else {
            userList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (loadFailed) {
            if (FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) {
                emptyTitleView.setText(R.string.find_friends_request_error_text);
            } else {
                emptyTitleView.setText(R.string.find_friends_no_internet_text);
            }

            emptyButton.setVisibility(View.GONE);
        } else {
            boolean currentUser = FlipboardManager.getFlipboardManager().getCurrentUser().userId.equals(uid);
            if (listType == FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS) {
                if (currentUser) {
                    boolean customSource = !StringUtils.isNullOrEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean hasAccountService = FlipboardManager.getFlipboardManager().getCurrentUser().hasAccountForService(serviceId);
                    // customSource excludes null, empty and "flipboard" ids, so only an external
                    // service without an account gets the login button.
                    if (customSource && !hasAccountService) {
                        ConfigService configService = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(serviceId);
                        emptyTitleView.setText(StringFormatter.format(getString(R.string.follow_not_logged_in_to_social_network_format, configService.displayName())));
                        emptyButton.setVisibility(View.VISIBLE);
                        emptyButton.setText(R.string.login_button);
                        emptyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                // The login result comes back through loginLauncher; the account
                                // event handled in onCreateView restarts loading.
                                loginLauncher.launch(intent);
                            }
                        });
                    } else if (!customSource) {
                        emptyTitleView.setText(R.string.follow_empty_flipboard_suggestions);
                        showInviteButton();
                    } else {
                        ConfigService configService = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(serviceId);
                        emptyTitleView.setText(StringFormatter.format(FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.follow_empty_social_network_suggestions_format), configService.displayName()));
                        showInviteButton();
                    }
                }
            } else if (listType == FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (currentUser) {
                    emptyTitleView.setText(R.string.follow_empty_suggestions_from_email);
                    showInviteButton();
                }
            }
        }
    }

    /**
     * Reports a failed lookup if a login is pending, then stops paging: hasMore and pageKey are
     * reset, so no further loads start until an account event for this service clears loadFailed.
     */
    @Override
    public void onError(String message) {
        if (inviteSent) {
            reportFindFriendsUsage(null);
        }
        FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
            @Override
            public void run() {
                loadFailed = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    /**
     * The listType argument must name a FollowEndpoint constant, since valueOf throws for any
     * other string; uid and serviceId may be absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            uid = bundle.getString("uid");
            listType = FlapClient.FollowEndpoint.valueOf(bundle.getString("listType"));
            serviceId = bundle.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sourceTag = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sourceTag = "find_friends_contacts";
                break;
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.user_list, null);

        userList = (RecyclerView) view.findViewById(R.id.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        userList.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) view.findViewById(R.id.empty);
        emptyTitleView = (TextView) view.findViewById(R.id.empty_title);
        emptyButton = (TextView) view.findViewById(R.id.empty_button);

        boolean hasService = !StringUtils.isNullOrEmpty(serviceId);
        if (listType == FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS) {
            boolean customSource = hasService && !"flipboard".equals(serviceId);
            boolean hasAccountService = FlipboardManager.getFlipboardManager().getCurrentUser().hasAccountForService(serviceId);
            // Without an account for an external service there is nothing to fetch, so paging
            // starts disabled and the empty view offers a login.
            if (customSource && !hasAccountService) {
                hasMore = false;
            }
        }

        // A service id overrides the tag chosen from listType: "twitter" gives
        // find_friends_twitter, and any unlisted id gives find_friends.
        if (hasService) {
            if (serviceId.equals(FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sourceTag = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "weibo":
                        sourceTag = "find_friends_weibo";
                        break;
                    case "twitter":
                        sourceTag = "find_friends_twitter";
                        break;
                    case "flipboard":
                        sourceTag = "find_friends_flipboard";
                        break;
                    default:
                        sourceTag = "find_friends";
                        break;
                }
            }
        }

        adapter = new UserListAdapter(this, sourceTag);
        userList.setAdapter(adapter);
        userList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Position items.size() is the loading row, which exists only while hasMore is
                // true; seeing it means the list has been scrolled to its end.
                if (lastVisibleItemPosition == items.size()) {
                    loadMore();
                }
            }
        });

        // Events are observed on the main thread, and the subscription ends with the fragment's
        // lifecycle through LifecycleUtil.
        UserScoped.getEvents()
            .takeUntil(LifecycleUtil.bindTo(this))
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(new Consumer<UserScoped>() {
                @Override
                public void accept(UserScoped scoped) {
                    // Copies the follow state of the changed section onto each listed link with
                    // the same remote id.
                    if (scoped instanceof SectionRequest) {
                        Section section = ((SectionRequest) scoped).getSection();
                        for (int i = 0; i < items.size(); i++) {
                            FeedSectionLink link = items.get(i);
                            if (link.remoteid.equals(section.getRemoteId())) {
                                link.isFollowingAuthor = section.isFollowedAuthor();
                            }
                        }
                    } else if (scoped instanceof AccountSession) {
                        // A new account for this fragment's service re-enables paging and retries
                        // the load that was blocked or that failed.
                        if (serviceId != null && serviceId.equals(((AccountSession) scoped).getAccount().getService())) {
                            hasMore = true;
                            loadFailed = false;
                            loadMore();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

        // loadMore runs first, so when a load starts, loading is already true as updateEmptyState
        // runs and the empty view stays hidden during the first fetch.
        loadMore();
        updateEmptyState();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing under the same lock as readContactEmails means a pending read sees isClosed and
        // stops.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }
}
