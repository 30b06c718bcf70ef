/*
 * Robolectric tests for the screens that pick what a gesture does, which apps are blocked, and
 * which colour, picture or pattern is used. Each test opens a picker activity with the extras its
 * caller would send and drives it through clicks or faked results. It then rebuilds Actions over
 * the shared "FlowOpinion" preferences to check what was saved. A picker that saves a pick and
 * then finishes is expected to report isFinishing.
 */
package com.bradaza.flow20.ui;

import static com.bradaza.flow20.ui.HomeActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.tasty.Flow;
import com.bradaza.flow20.tasty.FlowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read saved choices back by building a new Actions over this file, so an assertion
     * only sees what the activities wrote under the same preferences name.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);

    /**
     * Creates, starts and resumes the activity through setup() and passes it to
     * HomeActivityTest.idle before handing it to the test.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(activity);
        return activity;
    }

    /**
     * Builds a fresh row view for the position, with no view to recycle, and passes the position
     * again as the row id. Tests that must inspect the clicked row's widgets build the row
     * themselves, as the blocked-apps test does.
     */
    private static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Takes the tab's fragment from the pager's adapter by index and casts its root view to
     * ListView, so the tab's layout must be a bare list.
     */
    private static ListView tab(FunctionActivity activity, int index) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager);
        return (ListView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /**
     * Compares the label against each adapter item with equals, so it matches only items that
     * equal the label. It returns -1 when none match, and the taps test relies on that.
     */
    private static int indexOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    @Test
    public void functionPageButtonOpensTheTabsAndTheFabSavesThePickedAction() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        PreferenceFragment function = HomeActivityTest.openPage(home, R.id.nav_function);
        ListView pageList = (ListView) function.getView().findViewById(android.R.id.list);
        pageList.getAdapter().getView(0, null, pageList).findViewById(R.id.item_flow_up).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Other activities may be started before the function screen, so intents are taken from
        // the queue until one names FunctionActivity.
        while (!FunctionActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("UP", intent.getStringExtra("GESTURE"));

        FunctionActivity activity = open(FunctionActivity.class, intent);
        View fab = activity.findViewById(R.id.fab);
        // The save button stays hidden until an action has been picked.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        ListView controls = tab(activity, 0);
        clickItem(controls, indexOf(controls, "Hold: music volume"));
        idle(activity);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Actions settings = new Actions(app, prefs);
        // Picking "Hold: music volume" for the UP gesture is expected to store action 23 and also
        // set adjustOnUp.
        assertEquals(23, settings.upAction);
        assertTrue(settings.adjustOnUp);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsAreNotOfferedHoldActionsAndShowTheirCurrentAction() {
        FunctionActivity activity = open(FunctionActivity.class, new Intent(app, FunctionActivity.class).putExtra("GESTURE", "CLICK"));
        ListView controls = tab(activity, 0);
        // For the CLICK gesture the hold entry is absent from the list, so indexOf returns -1.
        assertEquals(-1, indexOf(controls, "Hold: music volume"));
        // The gesture's current action, here "Home", is the list's checked row.
        assertEquals(indexOf(controls, "Home"), controls.getCheckedItemPosition());
    }

    @Test
    public void launchAppAndShortcutPicksGoThroughTheirPickers() {
        FunctionActivity activity = open(FunctionActivity.class, new Intent(app, FunctionActivity.class).putExtra("GESTURE", "DOWN"));
        ListView apps = tab(activity, 2);
        clickItem(apps, indexOf(apps, "Launch an app"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The apps tab starts AppPicker with TYPE 2 instead of saving the pick directly.
        assertEquals(2, picker.getIntExtra("TYPE", -1));
        AppPicker appPicker = open(AppPicker.class, picker);
        clickItem((ListView) appPicker.findViewById(R.id.listView), 0);
        appPicker.findViewById(R.id.fab).performClick();
        // Row 0 of the picker is expected to be this app's HomeActivity, and its launch intent is
        // stored for DOWN in slot 1 of appIntents.
        assertEquals(HomeActivity.class.getName(), new Actions(app, prefs).appIntents[1].getComponent().getClassName());

        clickItem(apps, indexOf(apps, "Shortcut"));
        ShortcutPicker shortcutPicker = open(ShortcutPicker.class, shadowOf(activity).getNextStartedActivity());
        Intent chooser = shadowOf(shortcutPicker).getNextStartedActivityForResult().intent;
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The shortcut flow takes two results. The first answers the chooser with an
        // ACTION_CREATE_SHORTCUT intent, which makes the picker start a second activity for a
        // result.
        shadowOf(shortcutPicker).receiveResult(chooser, Activity.RESULT_OK, create);
        // The second result carries the shortcut's intent in EXTRA_SHORTCUT_INTENT, and its action
        // is what ends up in customActivities.
        shadowOf(shortcutPicker).receiveResult(shadowOf(shortcutPicker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.OPEN")));
        assertEquals("com.example.OPEN", new Actions(app, prefs).customActivities[1].getAction());
    }

    @Test
    public void blockedAppsAreSavedAndTheHelperIsAskedFor() throws Exception {
        // Registers an extra launcher app whose label is a SpannableString, so the list has to
        // turn styled text into a plain label.
        FlowTest.addLauncherApp(new ComponentName("com.example.styled", "com.example.styled.Main"))
                .nonLocalizedLabel = new SpannableString("Styled");
        AppPicker picker = open(AppPicker.class, new Intent(app, AppPicker.class).putExtra("TYPE", 1));
        ListView list = (ListView) picker.findViewById(R.id.listView);
        // With TYPE 1, this app sorts at row 0 and the styled app at row 1.
        assertEquals("Styled", ((AppInfo) list.getAdapter().getItem(1)).getLabel());
        View row = list.getAdapter().getView(0, null, list);
        // The click goes through the same row view that is checked below, so the checkbox state
        // can be read from it.
        list.performItemClick(row, 0, 0);
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        picker.findViewById(R.id.fab).performClick();
        // Row 0 is this app, so its package name must be among the excluded apps once the save
        // button is pressed.
        assertTrue(new Actions(app, prefs).excludedApps.contains(app.getPackageName()));
        // After saving, the picker opens the accessibility settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void colourPickerSavesColoursAndPicturesThatFlowDraws() throws Exception {
        ColorPickerActivity background = open(ColorPickerActivity.class, new Intent(app, ColorPickerActivity.class).putExtra("TYPE", 0));
        background.findViewById(R.id.color7).performClick();
        // With TYPE 0, swatch color7 is the material_blue colour, and choosing a swatch leaves
        // customBackground false.
        background.findViewById(R.id.cp_ok).performClick();
        assertEquals(app.getResources().getColor(R.color.material_blue), new Actions(app, prefs).backgroundColor);
        assertFalse(new Actions(app, prefs).customBackground);

        ColorPickerActivity pattern = open(ColorPickerActivity.class, new Intent(app, ColorPickerActivity.class).putExtra("TYPE", 1));
        pattern.findViewById(R.id.cp_choose).performClick();
        Intent choose = shadowOf(pattern).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 ARGB bitmap compressed to PNG serves as the picture, and the content resolver
        // serves its bytes from the given URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://pictures/1");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Returning the URI as the result of the ACTION_GET_CONTENT request makes the picker save
        // the picture, set customIcon and finish.
        shadowOf(pattern).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(new Actions(app, prefs).customIcon);
        assertTrue(pattern.isFinishing());

        // Overlay permission is granted before Flow is created, so the service can add its views
        // to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(Flow.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The last view added to the window manager is taken as the one that holds centerIcon, and
        // the saved picture should be shown there as a BitmapDrawable.
        ImageView icon = (ImageView) views.get(views.size() - 1).findViewById(R.id.centerIcon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void eyePickerShowsEveryPatternAndSavesThePick() {
        EyePicker picker = open(EyePicker.class, new Intent(app, EyePicker.class));
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.gridView);
        // The grid lists 257 patterns.
        assertEquals(257, grid.getAdapter().getCount());
        clickItem(grid, 5);
        picker.findViewById(R.id.ep_ok).performClick();
        // The grid position picked is stored unchanged as colorMode, so position 5 gives 5.
        assertEquals(5, new Actions(app, prefs).colorMode);
    }
}
