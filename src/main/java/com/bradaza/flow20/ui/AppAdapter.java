/*
 * Adapts a list of AppInfo to rows inflated from app_item, filling icon, label and check box per
 * position and reusing recycled rows. Whether check boxes appear is fixed at construction for
 * every row.
 */
package com.bradaza.flow20.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaza.flow20.R;

import java.util.List;

/** Rows of app icon and label; the check box shows the blocked state when asked to. */
public class AppAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<AppInfo> apps;
    private final boolean showCheckBoxes;

    /**
     * Keeps the caller's list itself, so later changes to it show once the list view refreshes.
     */
    public AppAdapter(Context context, List<AppInfo> apps, boolean showCheckBoxes) {
        this.inflater = LayoutInflater.from(context);
        this.apps = apps;
        this.showCheckBoxes = showCheckBoxes;
    }

    @Override
    public int getCount() { return apps.size(); }

    @Override
    public Object getItem(int position) { return apps.get(position); }

    /**
     * Rows have no ids of their own; the position serves as the id.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled row is given; a reused row has all its views overwritten
        // below.
        if (view == null) {
            view = inflater.inflate(R.layout.app_item, parent, false);
        }
        AppInfo app = apps.get(position);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
        ((TextView) view.findViewById(R.id.label)).setText(app.getLabel());
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // GONE rather than INVISIBLE, so a hidden check box takes no room in the row.
        checkBox.setVisibility(showCheckBoxes ? View.VISIBLE : View.GONE);
        // Set even when hidden, so a recycled row never keeps the previous app's checked state.
        checkBox.setChecked(app.isBlocked());
        return view;
    }
}
