/*
 * Inflates content_home as this fragment's view, passing false so the view is not attached to the
 * container here.
 */
package com.bradaza.flow20.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradaza.flow20.R;

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_home, container, false);
    }
}
