/*
 * Shows a list of display-density options: a global setting for the current user and, when the
 * target section is found, a per-section override. loadDensityItems builds groups of rows whose
 * footers and click actions capture the current override values. The adapter flattens those groups
 * into list positions, and a click calls the row's onSelected. Choosing a row opens a
 * single-choice picker that writes the new value to the user or the section, then rebuilds the
 * groups and refreshes the list so the footers match.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextLabel;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SettingsPrefs;
import flipboard.util.ImageLoader;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;
import app.util.StringFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controls the density preferences
 */
public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Preferences read and written by checkbox rows; assigned in onCreate before any row is drawn.
     */
    SharedPreferences settingsPrefs;
    /**
     * Replaced, not mutated, by each loadDensityItems call. The adapter reads it on every lookup,
     * so a rebuild followed by notifyDataSetChanged refreshes the list.
     */
    ArrayList<OptionGroup> groups;
    DensityOptionsAdapter adapter;

    /**
     * Maps an override value to its label. Null gives the auto label when mpBypassStuff is true
     * and the same-as-everywhere label otherwise. highDensity and lowDensity give their own
     * labels, and any other value, such as smartDensity, gives the auto label. The global row
     * passes true and a section row passes false.
     */
    public static String getOverrideLabel(String densityOverride, boolean mpBypassStuff) {
        final String HIGH_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_high_density);
        final String LOW_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_low_density);
        final String AUTO_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_auto_density);
        final String SAME_AS_EVERYWHERE =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_same_as_everywhere);
        String result;
        if (densityOverride == null) {
            if (mpBypassStuff) {
                result = AUTO_STRING;
            } else {
                result = SAME_AS_EVERYWHERE;
            }
        } else if (densityOverride.equals("highDensity")) {
            result = HIGH_STRING;
        } else if (densityOverride.equals("lowDensity")) {
            result = LOW_STRING;
        } else {
            result = AUTO_STRING;
        }
        return result;
    }

    /**
     * Each row's footer and click action capture the override type read at this moment, so after a
     * change the groups must be rebuilt before labels and preselection update.
     */
    void loadDensityItems() {
        groups = new ArrayList<>();

        OptionGroup displayGroup = new OptionGroup(getString(R.string.prominence_override_density_display));
        groups.add(displayGroup);

        // Global override type of the current user; a null value is labeled as auto.
        final String type = FlipboardManager.getFlipboardManager().getCurrentUser().getUserState().state.data.prominenceOverrideType;
        OptionRow item = new OptionRow(FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_density_global)) {
            @Override
            String getFooter() {
                return getOverrideLabel(type, true);
            }

            @Override
            public void onSelected() {
                showDensityPicker(null, type);
            }
        };
        displayGroup.rows.add(item);

        // Without a section extra, the section row targets the cover stories section id.
        String sectionId = getIntent().getStringExtra("extra_section_id");
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }
        final Section section = FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(sectionId);
        // If the user has no such section, only the global row is listed.
        if (section != null) {
            final String finalType = section.getTocSection().getProminenceOverrideType();
            item = new OptionRow(StringFormatter.format(FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_density_section), section.getTitle())) {
                @Override
                String getFooter() {
                    return getOverrideLabel(finalType, false);
                }

                @Override
                public void onSelected() {
                    showDensityPicker(section, finalType);
                }
            };
            displayGroup.rows.add(item);
        }
    }

    /**
     * Labels and stored values share indexes. A section offers four choices, where null means same
     * as everywhere; the global picker offers three, where null is the auto choice.
     */
    void showDensityPicker(final Section targetSection, String currentType) {
        final AlertDialogFragment alertDialog = new AlertDialogFragment();
        final String HIGH_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_high_density);
        final String LOW_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_low_density);
        final String AUTO_STRING =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_auto_density);
        final String SAME_AS_EVERYWHERE =
                FlipboardManager.getFlipboardManager().getResources().getString(R.string.prominence_override_same_as_everywhere);
        String[] items;
        final List<String> values;
        if (targetSection != null) {
            items = new String[]{
                    SAME_AS_EVERYWHERE,
                    AUTO_STRING,
                    HIGH_STRING,
                    LOW_STRING
            };
            values = Arrays.asList(new String[]{
                    null,
                    "smartDensity",
                    "highDensity",
                    "lowDensity",

            });
        } else {
            items = new String[]{
                    AUTO_STRING,
                    HIGH_STRING,
                    LOW_STRING
            };
            values = Arrays.asList(new String[]{
                    null,
                    "highDensity",
                    "lowDensity",
            });
        }
        // Preselects the current value; a section set to highDensity gives index 2. A global value
        // of smartDensity is not in the global list, so indexOf returns -1 and no index matches.
        final int selectedIndex = values.indexOf(currentType);
        alertDialog.setSingleChoiceItems(items, selectedIndex);
        alertDialog.setTitle(FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.prominence_override_density_display));
        alertDialog.setCallback(new DialogCallback() {
            @Override
            public void onSingleChoiceItemSelected(DialogFragment dialog, int which) {
                super.onSingleChoiceItemSelected(dialog, which);
                // Writes only when the choice differs from the preselected index; with -1, any
                // choice is written.
                if (which != selectedIndex) {
                    if (targetSection != null) {
                        targetSection.getTocSection().setProminenceOverrideType(values.get(which));
                        targetSection.reapplySidebar();
                    } else {
                        FlipboardManager.getFlipboardManager().getCurrentUser().setProminenceOverride(values.get(which));
                    }
                }
                // Rebuilds even when nothing was written, so footers always match the stored
                // values.
                loadDensityItems();
                adapter.notifyDataSetChanged();
            }
        });
        alertDialog.showOnActivity(this, "display_options");
    }

    @Override
    public String getScreenName() {
        return "settings_density";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips layout setup if the superclass has already begun finishing.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.settings_screen);
        getToolbar2().setTitle(getText(R.string.settings_vc_title));

        ListView settingsListView = (ListView) findViewById(R.id.settings_listview);
        settingsPrefs = SettingsPrefs.getSettingsPrefs();

        // Groups must exist before the adapter is attached, because its count and lookups read
        // them.
        loadDensityItems();
        adapter = new DensityOptionsAdapter();
        settingsListView.setAdapter(adapter);
        settingsListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows keep the base onSelected, which does nothing, so clicking a header has no
        // effect.
        OptionRow item = adapter.getItem(position);
        item.onSelected();
    }

    /**
     * Each group's first row is its header, so a group with n options holds n + 1 rows.
     */
    private static class OptionGroup {
        ArrayList<OptionRow> rows;

        public OptionGroup(String header) {
            rows = new ArrayList<>();
            rows.add(new OptionRow(header, true));
        }
    }

    /**
     * Density rows are anonymous subclasses that override getFooter and onSelected. hasCheckbox,
     * prefKey, defaultValue and imageUrl control the checkbox and image views.
     */
    private static class OptionRow {
        String title;
        String prefKey;
        String footer;
        String imageUrl = null;
        boolean defaultValue;
        boolean hasCheckbox;
        boolean isHeader;

        /**
         * Plain clickable row with no footer, no preference key and no checkbox.
         */
        OptionRow(String title) {
            this(title, null, null, false, false);
        }

        String getFooter() {
            return footer;
        }

        String getTitle() {
            return title;
        }

        void onSelected() {
        }

        /**
         * Header constructor; footer and prefKey stay null.
         */
        OptionRow(String title, boolean isHeader) {
            this.title = title;
            this.hasCheckbox = false;
            this.isHeader = isHeader;
        }

        OptionRow(String title, String footer, String prefKey, boolean hasCheckbox, boolean defaultValue) {
            this.title = title;
            this.footer = footer;
            this.prefKey = prefKey;
            this.hasCheckbox = hasCheckbox;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Flattens all groups into one list in group order, headers included.
     */
    class DensityOptionsAdapter extends BaseAdapter {

        /**
         * Walks the groups, subtracting each group's size until the position falls inside one.
         * With group sizes 3 and 2, position 4 skips the first group (4 - 3 = 1) and returns row 1
         * of the second. A position past the end returns null.
         */
        @Override
        public OptionRow getItem(int position) {
            boolean found = false;
            OptionRow result = null;
            for (int i = 0; i < groups.size() && !found; i++) {
                OptionGroup optionGroup = groups.get(i);
                if (optionGroup.rows.size() > position) {
                    found = true;
                    result = optionGroup.rows.get(position);
                } else {
                    position -= optionGroup.rows.size();
                }
            }
            return result;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Sum of all group sizes, headers included; one group with a header and two options gives
         * 3.
         */
        @Override
        public int getCount() {
            int result = 0;
            for (OptionGroup optionGroup : groups) {
                result += optionGroup.rows.size();
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 0 for headers and 1 for clickable rows, matching getViewTypeCount, so recycled
         * views are reused only for rows with the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OptionRow optionRow = getItem(position);
            final View view;
            if (optionRow.isHeader) {
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, null);
                } else {
                    view = convertView;
                }
                FLStaticTextView titleTextView = (FLStaticTextView) view.findViewById(R.id.title);
                // If the layout has no title view, the row is returned without text.
                if (titleTextView == null) {
                    return view;
                } else {
                    titleTextView.setText(optionRow.title.toUpperCase());
                }
            } else {
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                } else {
                    view = convertView;
                }
                FLTextLabel titleTextView = (FLTextLabel) view.findViewById(R.id.settings_click_row_text);
                if (titleTextView == null) {
                    return view;
                } else {
                    titleTextView.setText(optionRow.getTitle());
                }
                FLTextLabel footerTextView = (FLTextLabel) view.findViewById(R.id.settings_click_row_footer);
                if (footerTextView != null) {
                    String footer = optionRow.getFooter();
                    if (footer != null) {
                        footerTextView.setText(footer);
                        footerTextView.setVisibility(View.VISIBLE);
                    } else {
                        footerTextView.setVisibility(View.GONE);
                    }
                }
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
                if (optionRow.hasCheckbox) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The checked state comes from the preference stored under prefKey, falling
                    // back to defaultValue.
                    checkBox.setChecked(settingsPrefs.getBoolean(optionRow.prefKey, optionRow.defaultValue));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While the manager reports an active touch, the click leaves the
                            // preference unchanged.
                            if (flipboardManager.hasTouchActive()) {
                                return;
                            }
                            settingsPrefs.edit().putBoolean(optionRow.prefKey, checkBox.isChecked()).apply();
                        }
                    });
                } else {
                    // Clears any listener left on a recycled view, so a row without a checkbox
                    // cannot write a preference.
                    checkBox.setOnClickListener(null);
                    checkBox.setVisibility(View.INVISIBLE);
                }

                FLMediaView imageView = (FLMediaView) view.findViewById(R.id.settings_click_row_image);
                // The image is shown only when the row has a URL; otherwise the view is removed
                // from the layout.
                if (optionRow.imageUrl != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.with(SettingsDensityActivity.this).load(optionRow.imageUrl).into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }

            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
