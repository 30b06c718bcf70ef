/*
 * Loads the Appearance preference screen against the FlowOpinion file and routes three entries to
 * picker activities: ColorPickerActivity with TYPE 0 or 1, and EyePicker.
 */
package com.bradaza.flow20.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.bradaza.flow20.R;

/** The Appearance page: the centre mode, the colour pickers and the pattern picker. */
public class AppearanceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loading the XML so the values are kept in FlowOpinion.
        getPreferenceManager().setSharedPreferencesName("FlowOpinion");
        addPreferencesFromResource(R.xml.pref_appearance);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        switch (preference.getKey()) {
            case "background_color":
                // TYPE 0 picks the background colour; the pattern colour case passes TYPE 1.
                startActivity(new Intent(getActivity(), ColorPickerActivity.class).putExtra("TYPE", 0));
                return true;
            case "pattern_color":
                startActivity(new Intent(getActivity(), ColorPickerActivity.class).putExtra("TYPE", 1));
                return true;
            case "pattern":
                startActivity(new Intent(getActivity(), EyePicker.class));
                return true;
            // Any other key gets the default preference handling.
            default:
                return super.onPreferenceTreeClick(screen, preference);
        }
    }
}
