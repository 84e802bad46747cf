/*
 * A stand-in for the bottom-sheet library's intent picker sheet (the library can't be had here):
 * a titled grid of the apps that can handle an intent, plus extra entries (mixins) put first,
 * narrowed by a filter and put in order by a comparator. Tapping an entry hands it to the
 * listener, which makes the concrete intent for it with ActivityInfo.getConcreteIntent.
 */
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends LinearLayout {

    /** One entry of the picker: an app's activity, or a mixin with its own tag. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public Object tag;

        public ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this(icon, label, new ComponentName(context, clazz));
        }

        /** A copy of [intent] aimed at this entry's component. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final GridView grid;
    private final Adapter adapter = new Adapter();
    private Filter filter;
    /**
     * With no comparator set, this stub keeps the apps in the order the package manager returns
     * them, unlike the library, which sorts them alphabetically by label by default.
     */
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        this(context, intent, context.getString(titleRes), listener);
    }

    public IntentPickerSheetView(Context context, Intent intent, String title, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int padding = dp(16);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(padding, padding, padding, padding / 2);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(88));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (this.listener != null) {
                this.listener.onIntentPicked(adapter.getItem(position));
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        reload();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        reload();
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = mixins != null ? new ArrayList<>(mixins) : new ArrayList<>();
        reload();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reload();
    }

    private void reload() {
        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo entry = new ActivityInfo(info.loadIcon(pm), String.valueOf(info.loadLabel(pm)),
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            if (filter == null || filter.include(entry)) {
                apps.add(entry);
            }
        }
        if (sortMethod != null) {
            Collections.sort(apps, sortMethod);
        }
        List<ActivityInfo> all = new ArrayList<>(mixins);
        all.addAll(apps);
        adapter.items = all;
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends BaseAdapter {
        List<ActivityInfo> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell;
            if (convertView instanceof LinearLayout) {
                cell = (LinearLayout) convertView;
            } else {
                cell = new LinearLayout(getContext());
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(dp(8), dp(8), dp(8), dp(8));
                cell.addView(new ImageView(getContext()), new LayoutParams(dp(48), dp(48)));
                TextView label = new TextView(getContext());
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setMaxLines(2);
                cell.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            ActivityInfo info = getItem(position);
            ((ImageView) cell.getChildAt(0)).setImageDrawable(info.icon);
            ((TextView) cell.getChildAt(1)).setText(info.label);
            return cell;
        }
    }
}
