/*
 * Shows the menu of one connected service account as a list inside a content drawer view, and lets
 * the user sign out of that service. The factory packs the service id, page key, title and an
 * encoded section item into the arguments. onCreateView reads them and either fills the list from
 * the decoded item's children when there is no page key, or sets a title and fetches the page,
 * adding the results on the main thread. Clicking a row opens feeds through the link router and
 * folders through the intent launcher. The options menu's single action runs signOut, which asks
 * for confirmation before removing the account or signing the user out entirely.
 */
package app.sections;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.ads2.IntentLauncher;
import serialization.BinaryDecoder;
import app.util.StringFormatter;
import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import java.util.List;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;

public class AccountMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {
  private ListView menuList;
  private FLToolbar toolbar;
  /**
   * Set only on the page-key path of onCreateView; it switches both the menu label and the
   * sign-out dialog to the remove wording.
   */
  private boolean isGoogleReader;

  /**
   * Read from the arguments in onCreateView; signOut and its dialog callbacks use it when they
   * run.
   */
  String serviceId;

  /**
   * sectionListItem is an encoded SectionListItem string; it is decoded only when pageKey is
   * empty.
   */
  public static AccountMenuFragment newInstance(String service, String pageKey, String title, String sectionListItem) {
    Bundle b = new Bundle();
    b.putString("service_id", service);
    b.putString("pageKey", pageKey);
    b.putString("title", title);
    b.putString("sectionListItem", sectionListItem);
    AccountMenuFragment fragment = new AccountMenuFragment();
    fragment.setArguments(b);
    return fragment;
  }

  public void signOut() {
    // While the manager reports an active touch, no dialog is shown and nothing changes.
    if (FlipboardManager.getFlipboardManager().hasTouchActive()) {
      return;
    }
    // The configured name fills the title format and, for ordinary services, the message format.
    String serviceName = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(serviceId).getName();
    final FlipboardActivity activity = (FlipboardActivity) getActivity();

    AlertDialogFragment dialogFragment = new AlertDialogFragment();
    dialogFragment.setNegativeButton(R.string.cancel_button);

    if (isGoogleReader) {
      dialogFragment.setTitle(activity.getString(R.string.confirm_remove_gr_title));
      dialogFragment.setMessage(activity.getString(R.string.confirm_remove_gr_msg));
      dialogFragment.setPositiveButton(R.string.remove_button);
      dialogFragment.setCallback(new DialogCallback() {
        @Override
        public void onConfirm(DialogFragment dialog) {
          dialog.dismiss();
          FlipboardManager.getFlipboardManager().removeServiceAccount(serviceId);
          getActivity().finish();
        }
      });
    } else {
      dialogFragment.setTitle(StringFormatter.format(activity.getString(R.string.confirm_log_out_title_format), serviceName));
      dialogFragment.setPositiveButton(R.string.log_out);
      // The null check keeps a missing id out of equals. The flipboard service signs the whole
      // user out, while other services only remove their own account.
      if (serviceId != null && serviceId.equals("flipboard")) {
        dialogFragment.setMessageRes(R.string.confirm_sign_out_msg_flipboard);
        dialogFragment.setCallback(new DialogCallback() {
          @Override
          public void onConfirm(DialogFragment dialog) {
            dialog.dismiss();
            // The activity captured when the dialog was built is finished first; signOut then gets
            // getActivity() as read when the user confirms.
            activity.finish();
            FlipboardManager.getFlipboardManager().signOut(getActivity());
          }
        });
      } else {
        dialogFragment.setMessage(StringFormatter.format(activity.getString(R.string.confirm_sign_out_msg_format), serviceName));
        dialogFragment.setCallback(new DialogCallback() {
          @Override
          public void onConfirm(DialogFragment dialog) {
            dialog.dismiss();
            FlipboardManager.getFlipboardManager().removeServiceAccount(serviceId);
            getActivity().finish();
          }
        });
      }
    }

    // The sign_out tag registers the dialog in the activity's support fragment manager.
    dialogFragment.show(activity.getSupportFragmentManager(), "sign_out");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // getHostActivity can return null, so the toolbar is handed to the activity only when one is
    // attached.
    FlipboardActivity activity = getHostActivity();
    if (activity != null) {
      activity.onSupportToolbarChanged(toolbar);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Clearing first leaves the sign-out entry as the only item in this menu.
    menu.clear();
    // The label follows the same branch as signOut: remove for Google Reader, log out for
    // everything else.
    int id = isGoogleReader ? R.string.remove_button : R.string.log_out;
    menu.add(Menu.NONE, R.id.menu_sign_out, 0, id);

    toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Only the sign-out id is consumed; any other item returns false so it is not treated as
        // handled here.
        if (item.getItemId() == R.id.menu_sign_out) {
          signOut();
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ContentDrawerView contentDrawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
    toolbar = (FLToolbar) contentDrawerView.findViewById(R.id.toolbar);
    menuList = (ListView) contentDrawerView.findViewById(R.id.menu_list_common);
    // Without this call the fragment is not asked to build its options menu, and the sign-out
    // action would not appear.
    setHasOptionsMenu(true);

    Bundle b = getArguments();
    serviceId = b.getString("service_id");
    ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(serviceId);

    menuList.setOnItemClickListener(this);
    String title = b.getString("title");

    // An empty or missing pageKey means the caller passed the list itself. Its children are shown
    // at once, and no fetch runs and isGoogleReader is not set.
    if (TextUtils.isEmpty(b.getString("pageKey"))) {
      toolbar.setTitle(title);
      SectionListItem sl = BinaryDecoder.decodeString(b.getString("sectionListItem"), SectionListItem.class);
      // A null decode result leaves the list empty.
      if (sl != null) {
        for (ContentDrawerListItem it : sl.getChildren()) {
          contentDrawerView.adapter.addItem(it);
        }
      }
    } else {
      // A title given by the caller wins. Otherwise three services get a fixed beta label, for
      // example service id mastodon shows Mastodon (beta), and every other service uses its
      // configured name.
      if (title == null) {
        if ("bluesky".equals(service.id)) {
          title = "Bluesky (beta)";
        } else if ("pixelfed".equals(service.id)) {
          title = "Pixelfed (beta)";
        } else if ("mastodon".equals(service.id)) {
          title = "Mastodon (beta)";
        } else {
          title = service.getName();
        }
      }
      toolbar.setTitle(title);

      // On this path serviceId must be non-null, because equals is called on it.
      isGoogleReader = serviceId.equals("googlereader");
      loadItems(contentDrawerView, service, b.getString("pageKey"));
    }
    return contentDrawerView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    // Every row is cast to SectionListItem; rows whose type is neither feed nor folder are
    // ignored.
    SectionListItem sectionListItem = (SectionListItem) menuList.getItemAtPosition(position);
    if (sectionListItem.type.equals("feed")) {
      SectionLauncher.fromContentDrawerItem(sectionListItem).start(view.getContext(), "toc");
    } else if (sectionListItem.type.equals("folder")) {
      // The folder's own service is used, and this local shadows the fragment's serviceId field.
      String serviceId = sectionListItem.getService();
      ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(serviceId);
      // A folder without a page key opens as a single item; one with a page key opens that list
      // page under the folder's title.
      if (sectionListItem.pageKey == null) {
        IntentLauncher.openServiceItem(getActivity(), service, sectionListItem);
      } else {
        IntentLauncher.openServiceList(getActivity(), service, sectionListItem.pageKey, sectionListItem.getTitle());
      }
    }
  }

  /**
   * The fetch completes through the callback. An error or an empty result shows the no_items
   * message, and otherwise the items are added to the drawer's adapter.
   */
  private void loadItems(final ContentDrawerView contentDrawerView, final ConfigService service, String pageKey) {
    UserSession userSession = FlipboardManager.getFlipboardManager().getCurrentUser();
    FlipboardManager.getFlipboardManager().getIoHelper().fetchSectionList(userSession, service, pageKey, new FlapClient.SectionListCallback() {
      @Override
      public void onError(String errorMessage) {
        contentDrawerView.showEmptyResource(R.string.no_items, false);
      }

      @Override
      public void onSuccess(SectionListResult result) {
        List<ContentDrawerListItem> items = result.getItems();
        if (items == null || items.isEmpty()) {
          contentDrawerView.showEmptyResource(R.string.no_items, false);
        } else {
          // Only the flipboard service page puts the user's flipboard account row before the
          // fetched items; a null account is skipped in addItems.
          if (service.id.equals("flipboard")) {
            Account account = FlipboardManager.getFlipboardManager().getCurrentUser().findAccountByService("flipboard");
            addItems(items, result.pageKey, account);
          } else {
            addItems(items, result.pageKey, null);
          }
        }
      }

      void addItems(final List<ContentDrawerListItem> newItems, final String pageKey, final Account account) {

        // The adapter and page key are changed inside a task posted to the main thread, where view
        // changes are made.
        FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (account != null) {
              contentDrawerView.adapter.addItem(account);
            }

            // The page key from the result is stored, not the key that was requested.
            contentDrawerView.setPageKey(pageKey);
            for (ContentDrawerListItem it : newItems) {
             contentDrawerView.adapter.addItem(it);
            }
          }
        });
      }
    });
  }
}
