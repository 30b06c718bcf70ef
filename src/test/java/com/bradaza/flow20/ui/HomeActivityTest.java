package com.bradaza.flow20.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launchShowsAppearanceAndOpensGuideOnFirstRun() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentById(com.bradaza.flow20.R.id.f_container) instanceof AppearanceFragment);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserGuide.class.getName(), next.getComponent().getClassName());
    }
}
