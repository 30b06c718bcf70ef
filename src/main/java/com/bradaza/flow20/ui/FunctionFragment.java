package com.bradaza.flow20.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bradaza.flow20.R;

/** The Function page: the gesture buttons and the switches that shape the gestures. */
public class FunctionFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores into FlowOpinion, the file Actions reads its settings from.
        getPreferenceManager().setSharedPreferencesName("FlowOpinion");
        addPreferencesFromResource(R.xml.pref_function);
    }
}
