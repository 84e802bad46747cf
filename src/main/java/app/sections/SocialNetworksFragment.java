/*
 * Lists the user's connected social accounts and the services they can still sign in to, in a
 * drawer-style list. onActivityCreated attaches the adapter, requests services.json with this
 * fragment as listener, and subscribes to account events. onData decodes the file, builds rows
 * with buildItems and posts them to the adapter on the main thread; each matching account event
 * rebuilds the rows from the same stored services list. Clicking a service without an account
 * starts sign-in, sometimes after a confirmation dialog, while a connected service opens its
 * lists.
 */
package app.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.ads2.IntentLauncher;
import serialization.BinaryDecoder;
import rx.LifecycleUtil;
import app.util2.AndroidUtils;
import flipboard.activities.BaseTrackedFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountSession;
import flipboard.service.ConfigFile;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceAccountPrompts;
import flipboard.service.ServiceConfigRegistry;
import flipboard.service.UserScoped;
import flipboard.service.UserScopedSession;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;
import dialogs.AlertDialogFragment;
import dialog.DialogCallback;

public class SocialNetworksFragment extends BaseTrackedFragment implements ConfigFile.Listener, AdapterView.OnItemClickListener {

  private static FlipLog LOG = FlipLog.getLog("social_networks");

  private ListView listView;
  /**
   * Kept so that onDestroyView can remove this fragment as a listener.
   */
  private ConfigFile servicesLoader;

  /**
   * The service list from the last onData call; account events rebuild the rows from it.
   */
  List<ConfigService> services;

  ContentDrawerAdapter adapter;
  /**
   * Read from the arguments in onCreate; it only decides whether a usage event is sent on resume.
   */
  private boolean isTab;

  /**
   * Create a new instance of {@link SocialNetworksFragment}.
   */
  public static SocialNetworksFragment newInstance(boolean isTab) {
    SocialNetworksFragment fragment = new SocialNetworksFragment();
    Bundle args = new Bundle();
    args.putBoolean("argument_is_tab", isTab);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void notifyResumed(boolean firstResume) {
    super.notifyResumed(firstResume);
    // Only the tab instance submits an enter event of type accounts.
    if (isTab) {
      UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
          .set(UsageEvent.CommonEventData.type, "accounts")
          .submit();
    }
  }

  /**
   * Builds the rows in two groups: connected accounts under a connected_accounts header, then
   * services to sign in to under an add-account header. Each header is added only when its group
   * is non-empty. For example, with flipboard, twitter (signed in) and mastodon (showSignIn, not
   * signed in), all allowed, the result is a header, a twitter row, a header, and a mastodon row.
   */
  List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
    // Build 'sign in' list
    List<ConfigService> signInList = new ArrayList<ConfigService>(services.size());
    for (ConfigService s : services) {
      // Flipboard itself is never offered; a service must be marked showSignIn and be allowed by
      // the registry.
      if (s.showSignIn && !s.id.equals("flipboard") && ServiceConfigRegistry.isServiceAllowed(s)) {
        signInList.add(s);
      }
    }

    // Insert account items
    List<ContentDrawerListItem> items = new ArrayList<ContentDrawerListItem>(services.size());
    FlipboardManager flap = FlipboardManager.getFlipboardManager();
    UserSession user = flap.getCurrentUser();
    boolean addedAccountItemHeader = false;
    for (ConfigService s : services) {
      // A service counts as connected when the current user has an account for its id.
      Account account = user.findAccountByService(s.id);
      LOG.info("    service %s: logged in = %s", s.id, account != null);

      // Google Reader without an account is dropped from sign-in, so it can only appear as a
      // connected row.
      if (account == null && s.id.equals("googlereader")) {
        signInList.remove(s);
      } else if (account != null && !s.id.equals("flipboard") && ServiceConfigRegistry.isServiceAllowed(s)) {
        ContentDrawerListItemBase cdListItem = s.copy();
        // The account row shows the account's profile image, clipped round, with its screen name
        // as the description.
        cdListItem.icon = String.valueOf(account.getProfileImageUrl());
        cdListItem.clipRound = true;
        cdListItem.description = String.valueOf(account.getScreenname());
        if (!addedAccountItemHeader) {
          items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.connected_accounts)), null));
          addedAccountItemHeader = true;
        }
        items.add(cdListItem);
        // Removing the service here keeps a connected service out of the sign-in group.
        signInList.remove(s);
      }
    }

    // Insert 'sign in' into 'Social Networks'
    if (signInList.size() > 0) {
      String title = FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.add_account_section_title);
      items.add(new ContentDrawerListItemHeader(title, null));
      // Sign-in rows are the ConfigService objects themselves, which onItemClick casts back.
      items.addAll(signInList);
    }
    return items;
  }

  public void signIn(final ConfigService service) {
    FlipboardManager fm = FlipboardManager.getFlipboardManager();
    if (fm.getNetworkManager().isConnected()) {
      // Login opens only when the device is connected and a host activity is attached; otherwise
      // nothing happens.
      final FlipboardActivity activity = getHostActivity();
      if (activity != null) {
        ServiceAccountPrompts.openServiceLogin(activity, service.id, "usageSocialLoginOriginSocialPane");
      }
    } else {
      // When offline, a short toast is shown instead of the login.
      AndroidUtils.showShortToastRes(requireContext(), R.string.network_not_available);
    }
  }

  @Override
  public void onFailure(String fileName, String error) {
    // A load failure is only logged; the list keeps whatever rows it already has.
    FlipLog.MAIN.debug("Loading services failed");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FlipboardActivity activity = getHostActivity();
    // Without a host activity, no adapter, loader or subscription is set up.
    if (activity == null) {
      return;
    }

    adapter = new ContentDrawerAdapter(activity, null, null, false);
    listView.setAdapter(adapter);

    // Load, parse, and display the list of services
    servicesLoader = FlipboardManager.getFlipboardManager().loadRemoteFile("services.json", this);
    listView.setOnItemClickListener(this);
    // Rebuild the list when account state changes
    UserSession.sectionEvents.events()
        .filter(new Predicate<UserScoped>() {
          @Override
          public boolean test(UserScoped event) {
            // Returns true only for AccountSession and UserScopedSession events, which stand for
            // account changes.
            return event instanceof AccountSession || event instanceof UserScopedSession;
          }
        })
        .compose(LifecycleUtil.bindToLifecycle(this))
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(new Consumer<UserScoped>() {
          @Override
          public void accept(UserScoped sectionChangedEvent) {
            // Rebuilds the rows from the services list stored by the last onData call.
            if (services != null) {
              adapter.setItems(buildItems(services));
            }
          }
        }).subscribe();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments are expected to be set, as newInstance does.
    isTab = getArguments().getBoolean("argument_is_tab");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    listView = (ListView) inflater.inflate(R.layout.left_drawer_listview, null);
    // The list view is the whole fragment view, and its dividers are removed.
    listView.setDivider(null);
    listView.setDividerHeight(0);
    return listView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (servicesLoader != null) {
      servicesLoader.removeListener(this);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row is looked up by position in the adapter and treated as a service.
    final ConfigService service = (ConfigService) adapter.getItem(position);
    UserSession userSession = FlipboardManager.getFlipboardManager().getCurrentUser();
    Account account = userSession.findAccountByService(service.id);
    if (account == null) {
      // A user with no Flipboard account who picks twitter first sees a dialog naming the service;
      // only confirming it starts sign-in.
      if (userSession.isFlipboardAccountMissing() && "twitter".equals(service.id)) {
        String message;
        AlertDialogFragment dialog;

        message = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
        dialog = new AlertDialogFragment();
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok_button);
        dialog.setNegativeButton(R.string.not_now_button);
        dialog.setCallback(new DialogCallback() {
          @Override
          public void onConfirm(DialogFragment dialog) {
            signIn(service);
          }
        });
        dialog.show(getParentFragmentManager(), "alert_dialog");
      } else {
        signIn(service);
      }
    } else {
      // A connected service opens its lists; for example, id mastodon gives the page key
      // getMyLists?service=mastodon.
      String pageKey = "getMyLists?service=" + service.id;
      IntentLauncher.openServiceList(getActivity(), service, pageKey, null);
    }
  }

  @Override
  public void onData(String fileName, byte[] data, boolean fromNetwork) throws IOException {
    // A null decode result is reported to the loader as an IOException, and the stored services
    // list is left unchanged.
    final ConfigServices response = BinaryDecoder.decode(data, ConfigServices.class);
    if (response == null) {
      throw new IOException("Bad data in services.json");
    }
    services = response.services;

    // The rows are built on the calling thread, and only the adapter update is posted to the main
    // thread.
    final List<ContentDrawerListItem> items = buildItems(services);

    FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
      @Override
      public void run() {
        adapter.setItems(items);
      }
    });
  }
}
