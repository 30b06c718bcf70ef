/*
 * Builds a single-choice ListView from one row of the parallel IDS and NAMES tables, dropping
 * hold-to-adjust entries for gestures that are not swipes. The ids actually shown are kept in
 * order so a clicked position maps back to its action id. Each click broadcasts FUNCTION_SET with
 * that id; the launch-app and shortcut entries also open AppPicker or ShortcutPicker with the
 * gesture name.
 */
package com.bradaza.flow20.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bradaza.flow20.actions.Actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One tab of FunctionActivity: the actions of its group (POSITION 1 to 3) with the gesture's
 * current action (OriginalID) checked. A pick is broadcast to FunctionActivity as ID.
 */
public class ActionListFragment extends Fragment implements AdapterView.OnItemClickListener {
    static final String FUNCTION_SET = "com.bradaza.flow20.ui.FunctionSet";
    /**
     * The two ids whose pick also opens a picker activity.
     */
    private static final int LAUNCH_APP = 27, SHORTCUT = 14;
    // Hold-to-adjust actions are offered for the swipes only, the first four gestures
    private static final List<String> SWIPES = Arrays.asList(Actions.GESTURES).subList(0, 4);

    /**
     * IDS and NAMES are parallel: row r, column c of NAMES labels IDS[r][c], so the rows must keep
     * equal lengths (20, 8 and 4).
     */
    private static final int[][] IDS = {
            {-1, 5, 6, 7, 8, 22, 9, 13, 16, 19, 20, 25, 10, 24, 26, 28, 29, 23, 30, 31},
            {0, 1, 2, 3, 4, 11, 17, 18},
            {LAUNCH_APP, SHORTCUT, 12, 21}};
    private static final String[][] NAMES = {
            {"Nothing", "Home", "Back (helper)", "Recent apps (helper)", "Notifications (helper)",
                    "Power menu (helper)", "Expand notifications", "Assistant", "Lock screen",
                    "Hide until the next app", "Snap to edge", "Lock landscape", "Move the button",
                    "Volume panel", "Mute", "Volume up", "Volume down", "Hold: music volume",
                    "Hold: brightness", "Hold: ring volume"},
            {"Back key", "Menu key", "Recent apps key", "Power key", "Home key", "Screenshot",
                    "Power off", "Reboot"},
            {"Launch an app", "Shortcut", "Last app", "Recent app"}};

    /**
     * The ids in the order the list shows them, filled during onCreateView.
     */
    private final List<Integer> ids = new ArrayList<>();
    private String gesture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        gesture = args.getString("GESTURE");
        // POSITION 1 to 3 selects row 0 to 2; any other value indexes outside IDS and throws.
        int group = args.getInt("POSITION") - 1;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < IDS[group].length; i++) {
            // For a non-swipe gesture such as CLICK, ids 23, 30 and 31 are skipped, leaving 17
            // rows in group 0.
            if (Actions.isAdjust(IDS[group][i]) && !SWIPES.contains(gesture)) continue;
            ids.add(IDS[group][i]);
            labels.add(NAMES[group][i]);
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, labels));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An absent OriginalID reads as 0, which in the POSITION 2 tab matches the Back key row;
        // an id not in this tab gives -1 and no row is checked.
        int checked = ids.indexOf(args.getInt("OriginalID"));
        if (checked >= 0) list.setItemChecked(checked, true);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // Maps through ids, not IDS, because skipped entries shift the rows.
        int id = ids.get(position);
        if (id == LAUNCH_APP) {
            startActivity(new Intent(getActivity(), AppPicker.class).putExtra("TYPE", 2)
                    .putExtra("GESTURE", gesture));
        } else if (id == SHORTCUT) {
            startActivity(new Intent(getActivity(), ShortcutPicker.class).putExtra("GESTURE", gesture));
        }
        // Sent for every pick, including launch app and shortcut after their picker is started.
        getActivity().sendBroadcast(new Intent(FUNCTION_SET).putExtra("ID", id));
    }
}
