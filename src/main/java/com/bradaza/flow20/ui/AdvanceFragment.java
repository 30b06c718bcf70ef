/*
 * Loads the Advanced preference screen against the FlowOpinion file and opens AppPicker for the
 * blocked apps entry; other clicks get the default handling.
 */
package com.bradaza.flow20.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.bradaza.flow20.R;

/** The Advanced page: blocked apps, when the button hides, the notification and boot start. */
public class AdvanceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loading the XML so the screen's values live in FlowOpinion.
        getPreferenceManager().setSharedPreferencesName("FlowOpinion");
        addPreferencesFromResource(R.xml.pref_advance);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        if ("blocked_apps".equals(preference.getKey())) {
            // TYPE 1 here, while ActionListFragment opens the same picker with TYPE 2 for a
            // gesture.
            startActivity(new Intent(getActivity(), AppPicker.class).putExtra("TYPE", 1));
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }
}
