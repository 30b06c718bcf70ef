/*
 * Loads the About preference screen against the FlowOpinion file and opens
 * AboutSpringboardActivity for three of its entries, passing which one was tapped as TYPE.
 */
package com.bradaza.flow20.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.util.Arrays;

import com.bradaza.flow20.R;

/** The About page: the shop, the QR code picture and the web site. */
public class AboutFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the screen reads and writes FlowOpinion
        // rather than the default preferences file.
        getPreferenceManager().setSharedPreferencesName("FlowOpinion");
        addPreferencesFromResource(R.xml.pref_about);
    }

    private static final String[] LINKS = {"shop", "qrcode", "website"};

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // The key's position plus one: shop→1, qrcode→2, website→3; any other key, null included,
        // gives 0 and goes to the default handling.
        int type = Arrays.asList(LINKS).indexOf(preference.getKey()) + 1;
        if (type > 0) {
            startActivity(new Intent(getActivity(), AboutSpringboardActivity.class).putExtra("TYPE", type));
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }
}
