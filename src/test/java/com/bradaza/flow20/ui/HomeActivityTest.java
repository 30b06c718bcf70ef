/*
 * Drives HomeActivity, the settings screen, the way a user would. The menu key opens its
 * navigation drawer, drawer items swap preference pages into f_container, and clicks on list rows
 * or toolbar items set values or start other activities. idle(Activity) runs the clock and draws
 * frames so drawer and page animations finish before each check. Results are read back from the
 * FlowOpinion preferences through Actions, and from the activities, services and broadcasts
 * Robolectric records.
 */
package com.bradaza.flow20.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.actions.AppVersion;
import com.bradaza.flow20.tasty.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);

    /** Runs and draws a second of frames, as the display would, so that animations run through. */
    static void idle(Activity activity) {
        // One 1×1 bitmap is enough because the drawing only has to happen; 60 frames of 17 ms move
        // the clock 1020 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private HomeActivity launch() {
        // setupActivity runs create, start and resume, and idle then lets the first-run check and
        // page setup finish.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        idle(home);
        return home;
    }

    /** Opens a drawer page as a user would: MENU opens the drawer, then the page is tapped. */
    static PreferenceFragment openPage(HomeActivity home, int item) {
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(home);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(home);
        // The page is read only after the closing drawer has been idled, because the fragment is
        // swapped when the drawer closes.
        return (PreferenceFragment) home.getFragmentManager().findFragmentById(R.id.f_container);
    }

    static void clickPreference(PreferenceFragment page, String key) {
        // Rows are found through the root adapter by key rather than by text, so position i
        // matches the list row to click; a key that is not on the page fails the test.
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                // performItemClick goes through the list's item click path, so the preference's
                // own click handling runs as it would on a touch.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle(page.getActivity());
                return;
            }
        }
        fail("no preference " + key);
    }

    @Test
    public void launchShowsAppearanceAndOpensTheGuideUntilItRecordsThisVersion() {
        HomeActivity home = launch();
        // The first launch shows the appearance page and, with no FirstRun stored, starts the
        // guide.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.f_container) instanceof AppearanceFragment);
        assertEquals(UserGuide.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once FirstRun holds this build's version code, a new launch starts nothing.
        prefs.edit().putInt("FirstRun", AppVersion.getVersionCode(app)).commit();
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void menuKeyTogglesTheDrawerAndItsPagesSwapWhenItCloses() {
        HomeActivity home = launch();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The same MENU key opens the drawer and closes it again.
        home.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        idle(home);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        home.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        idle(home);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Choosing a page closes the drawer, shows the Advanced page and sets the toolbar title.
        assertTrue(openPage(home, R.id.nav_advance) instanceof AdvanceFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Advanced", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void serviceSwitchStartsAndStopsFlowAndFollowsItsStatus() {
        HomeActivity home = launch();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        Switch serviceSwitch = (Switch) toolbar.getMenu().findItem(R.id.menu_sw).getActionView();
        // With Flow not yet reported running, the first click starts it and the second sends STOP
        // as a broadcast rather than stopping the service.
        serviceSwitch.performClick();
        assertEquals(Flow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        serviceSwitch.performClick();
        assertEquals(Actions.STOP, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // The switch follows RUNNING_STATE; the started-service queue is cleared so the restart
        // checks below see only their own starts.
        app.sendBroadcast(new Intent(Actions.RUNNING_STATE).putExtra("RUNNING", true));
        idle(home);
        assertTrue(serviceSwitch.isChecked());
        shadowOf(app).clearStartedServices();

        // Restart stops Flow and starts it again once it reports that it stopped
        shadowOf(home).clickMenuItem(R.id.action_restart);
        // Restart stops Flow at once but starts nothing until RUNNING false arrives, which also
        // unchecks the switch.
        assertEquals(Flow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Actions.RUNNING_STATE).putExtra("RUNNING", false));
        idle(home);
        assertFalse(serviceSwitch.isChecked());
        assertEquals(Flow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pageSwitchesAreStoredUnderTheKeysFlowReads() {
        HomeActivity home = launch();
        // One switch is clicked on each of four pages; building Actions from the same preferences
        // then shows every click landed under the key that Actions reads.
        clickPreference(openPage(home, R.id.nav_appearance), "flat");
        clickPreference(openPage(home, R.id.nav_function), "vibrationEnabled");
        clickPreference(openPage(home, R.id.nav_interface), "snapToEdge");
        clickPreference(openPage(home, R.id.nav_advance), "showNotification");
        Actions settings = new Actions(app, prefs);
        assertTrue(settings.flat);
        assertFalse(settings.vibrationEnabled);
        assertFalse(settings.snapToEdge);
        assertFalse(settings.showNotification);
    }

    @Test
    public void pagesOpenTheirPickersAndLinks() {
        HomeActivity home = launch();
        // Drains the guide started on first run so the following getNextStartedActivity calls
        // return the picker intents.
        shadowOf(home).getNextStartedActivity();
        PreferenceFragment appearance = openPage(home, R.id.nav_appearance);
        clickPreference(appearance, "pattern_color");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ColorPickerActivity.class.getName(), next.getComponent().getClassName());
        // The colour picker for pattern_color is opened with TYPE 1.
        assertEquals(1, next.getIntExtra("TYPE", -1));
        clickPreference(appearance, "pattern");
        assertEquals(EyePicker.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickPreference(openPage(home, R.id.nav_advance), "blocked_apps");
        assertEquals(AppPicker.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        clickPreference(openPage(home, R.id.nav_about), "qrcode");
        next = shadowOf(home).getNextStartedActivity();
        // The qrcode row starts a springboard with TYPE 2, which the test then builds to see it
        // open a link and finish.
        assertEquals(2, next.getIntExtra("TYPE", -1));
        AboutSpringboardActivity springboard = Robolectric.buildActivity(AboutSpringboardActivity.class, next).create().get();
        assertEquals(Intent.ACTION_VIEW, shadowOf(springboard).getNextStartedActivity().getAction());
        assertTrue(springboard.isFinishing());
    }
}
