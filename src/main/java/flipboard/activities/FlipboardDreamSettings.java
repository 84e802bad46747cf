/*
 * Settings screen for the daydream feature, offering one choice: when it fetches new items. A
 * two-row list shows a header and a row whose footer names the stored AutoUpdateMode. Tapping that
 * row opens a single-choice dialog, and the pick is saved under daydream_fetch_items and the row
 * is redrawn. loadFetchMode reads the same preference statically, without an instance.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.core.R;
import flipboard.gui.TextDisplay;
import flipboard.service.FlipboardManager;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {

    DreamSettingsAdapter settingsAdapter;
    AutoUpdateMode fetchMode;
    /**
     * Label resource ids indexed by AutoUpdateMode ordinal, so their order must follow the enum:
     * WIFI_ONLY 0, ALWAYS 1, NEVER 2.
     */
    final int[] fetchModeLabelIds = getFetchModeLabelIds();

    /**
     * Reads the mode stored by name and defaults to WIFI_ONLY when nothing has been stored yet;
     * valueOf turns the name back into the constant.
     */
    public static AutoUpdateMode loadFetchMode() {
        SharedPreferences preferences = FlipboardManager.getInstance().getPreferences();
        String modeStr = preferences.getString("daydream_fetch_items", AutoUpdateMode.WIFI_ONLY.name());
        return AutoUpdateMode.valueOf(modeStr);
    }

    /**
     * Fixed two-row list: position 0 is a header and position 1 is the auto-update row. Two view
     * types keep the list from handing one row's layout to the other.
     */
    class DreamSettingsAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (position == 0) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, viewGroup, false);
                }

                TextDisplay titleView = (TextDisplay)view.findViewById(R.id.title);
                // The header row always shows empty text.
                titleView.setText("");
            }

            else if (position == 1) {
                // The footer picks its label by the current mode's ordinal; with ALWAYS, ordinal 1
                // selects settings_daydream_auto_update_always.
                view = getLayoutInflater().inflate(R.layout.settings_click_row, viewGroup, false);

                TextDisplay textView = (TextDisplay) view.findViewById(R.id.settings_click_row_text);
                TextDisplay footerView = (TextDisplay) view.findViewById(R.id.settings_click_row_footer);
                textView.setText(getResources().getString(R.string.settings_daydream_auto_update));
                footerView.setText(getResources().getString(fetchModeLabelIds[fetchMode.ordinal()]));
                footerView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    private static int[] getFetchModeLabelIds() {
        return new int[] {
                R.string.settings_daydream_auto_update_wifi,
                R.string.settings_daydream_auto_update_always,
                R.string.widget_config_never};
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchMode = FlipboardDreamSettings.loadFetchMode();
        setContentView(R.layout.settings_screen);
        getToolbar2().setTitle(getText(R.string.settings_daydream));
        ListView listView = (ListView) findViewById(R.id.settings_listview);
        settingsAdapter = new DreamSettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);

        // When the screen is opened from outside the app, navigation is attributed to system
        // settings.
        if (!this.launchedByFlipboard) {
            FlipboardManager.getInstance().setNavFrom("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        // Taps are ignored while hasTouchActive reports true.
        if (flipboardManager.hasTouchActive()) {
            return;
        }

        // The header row, view type 0, does nothing when tapped.
        int itemType = settingsAdapter.getItemViewType(position);
        if (itemType == 0) {
            return;
        }

        AlertDialogFragment selectDialogFragment = new AlertDialogFragment();
        // Options come from the same label array, so dialog index i equals a mode's ordinal, and
        // the current mode is passed as the preselected index.
        String[] options = new String[fetchModeLabelIds.length];
        for (int i=0; i<options.length; i++) {
            options[i] = getResources().getString(fetchModeLabelIds[i]);
        }
        selectDialogFragment.setItems(options, fetchMode.ordinal());
        selectDialogFragment.setCallback(new DialogCallback() {
            @Override
            public void onItemSelected(DialogFragment dialog, int optionIndex) {
              // The chosen index maps back through values(). The name is saved so loadFetchMode
              // can read it, and notifyDataSetChanged redraws the footer with the new label.
              fetchMode = FlipboardDreamSettings.AutoUpdateMode.values()[optionIndex];
              prefs.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
              settingsAdapter.notifyDataSetChanged();
              dialog.dismiss();
            }
        });
        selectDialogFragment.show(getSupportFragmentManager(), "daydream_update");
    }

    /**
     * Declaration order fixes the ordinals that index fetchModeLabelIds and the dialog options.
     * Names are what get stored, so renaming a constant changes which stored values loadFetchMode
     * can read.
     */
    public enum AutoUpdateMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }
}
