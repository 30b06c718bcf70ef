/*
 * Shows the Interface preferences, loaded from pref_interface against the FlowOpinion file.
 */
package com.bradaza.flow20.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bradaza.flow20.R;

/** The Interface page: how the button moves and animates. */
public class InterfaceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loading the XML so its values are kept in FlowOpinion.
        getPreferenceManager().setSharedPreferencesName("FlowOpinion");
        addPreferencesFromResource(R.xml.pref_interface);
    }
}
