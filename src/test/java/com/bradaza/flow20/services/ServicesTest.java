/*
 * Checks the app's background pieces: the accessibility helper, the quick settings tile, the boot
 * and secret-code receivers, the OpenApplication activity and the first-run guide. Each test
 * drives a component through its lifecycle calls or through broadcasts on the shared application.
 * It then runs the main looper so queued receivers fire, and checks the broadcasts, started
 * services and activities that Robolectric recorded. Switches are set beforehand in FlowOpinion,
 * the same preference store the app reads. otherApp is public so FlowTest can also send broadcasts
 * from a foreign package.
 */
package com.bradaza.flow20.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.accessibility.AccessibilityEvent;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.actions.AppVersion;
import com.bradaza.flow20.tasty.Flow;
import com.bradaza.flow20.ui.HomeActivity;
import com.bradaza.flow20.ui.OpenApplication;
import com.bradaza.flow20.ui.UserGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServicesTest {
    /**
     * Robolectric builds a fresh application for each test, so these preferences start empty and
     * every test sees default values unless it writes them first.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * FlowOpinion is the store the app's own code reads, so writes such as Flow_Boot_Start or
     * FirstRun below steer the components under test.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);

    /**
     * Runs every task already queued on the main looper without moving the clock, which is when
     * broadcasts sent by the test reach their registered receivers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest broadcast recorded on the application; it throws if nothing has been sent
     * yet, so call it only after an action that broadcasts.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Takes the next started service off Robolectric's queue, so each call consumes one start;
     * null means no start is pending, which the boot test relies on to prove nothing was started.
     */
    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** A context of another installed app, which holds none of this app's permissions. */
    public static Context otherApp() throws Exception {
        // The package is installed with the shadow package manager so createPackageContext can
        // resolve it; broadcasts sent from the returned context come from com.example.other, which
        // FlowTest also uses to show Flow ignores an outside STOP.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    @Test
    public void helperReportsAnswersForwardsWindowsAndPerformsGlobalActions() throws Exception {
        // create() only runs onCreate, so onServiceConnected is called by hand to reproduce the
        // system binding the helper.
        KeyHelper helper = Robolectric.buildService(KeyHelper.class).create().get();
        helper.onServiceConnected();
        assertEquals(Actions.CALL_HOME_RESULT, lastBroadcast().getAction());
        assertTrue(lastBroadcast().getBooleanExtra("Running", false));

        // The count is taken before sending CALL_HOME, so index sent holds the test's own
        // CALL_HOME and sent + 1 the helper's reply; with two earlier broadcasts, for example, the
        // reply must sit at index 3.
        int sent = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent(Actions.CALL_HOME));
        idle();
        assertEquals(Actions.STATUS_CHANGED, shadowOf(app).getBroadcastIntents().get(sent + 1).getAction());

        // A window state change event is used because it names the package and class now in front;
        // the helper forwards both as Package and Class extras.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example");
        event.setClassName("com.example.Main");
        helper.onAccessibilityEvent(event);
        assertEquals(Actions.BROADCAST_ACCESSIBILITY, lastBroadcast().getAction());
        assertEquals("com.example", lastBroadcast().getStringExtra("Package"));
        assertEquals("com.example.Main", lastBroadcast().getStringExtra("Class"));

        // Other apps neither see the windows nor have global actions performed
        Context other = otherApp();
        // The receiver is registered in the foreign package's context, so anything it collects
        // would mean window changes reach outside the app.
        List<Intent> seen = new ArrayList<>();
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, new IntentFilter(Actions.ACTION_WINDOW_CHANGED));
        // The same event is sent again once the foreign receiver exists, and a HOME global action
        // is requested from the foreign context; neither may have any effect there.
        helper.onAccessibilityEvent(event);
        other.sendBroadcast(new Intent("flow.help.event").putExtra("GLOBAL_ACTION", AccessibilityService.GLOBAL_ACTION_HOME));
        idle();
        assertTrue(seen.isEmpty());

        // From the app's own context the request is honoured; the singleton list also proves the
        // earlier HOME request from the other package was never performed.
        app.sendBroadcast(new Intent("flow.help.event").putExtra("GLOBAL_ACTION", AccessibilityService.GLOBAL_ACTION_RECENTS));
        idle();
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(helper).getGlobalActionsPerformed());
    }

    @Test
    public void tileFollowsFlowsStatusAndStartsOrStopsIt() {
        // The tile learns Flow's state only through broadcasts here: onTileAdded asks for it and a
        // RUNNING_STATE reply sets the tile state.
        FlowTile tile = Robolectric.buildService(FlowTile.class).create().get();
        tile.onTileAdded();
        assertEquals(Actions.ACTION_REQUEST_STATUS, lastBroadcast().getAction());
        app.sendBroadcast(new Intent(Actions.RUNNING_STATE).putExtra("RUNNING", true));
        idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // Clicking an active tile both broadcasts ACTION_STOP_FLOW and stops the Flow service
        // directly.
        tile.onClick();
        assertEquals(Actions.ACTION_STOP_FLOW, lastBroadcast().getAction());
        assertEquals(Flow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Actions.RUNNING_STATE).putExtra("RUNNING", false));
        idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Once RUNNING false arrives the tile turns inactive, and a click starts Flow instead.
        tile.onClick();
        assertEquals(Flow.class.getName(), startedService());
    }

    @Test
    public void bootStartsFlowUnlessSwitchedOff() {
        // With no Flow_Boot_Start stored the boot receiver starts Flow, so the switch defaults to
        // on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Flow.class.getName(), startedService());
        // commit() writes synchronously, so the receiver run by the next idle() already reads
        // false.
        prefs.edit().putBoolean("Flow_Boot_Start", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(startedService());
    }

    @Test
    public void secretCodeOpensTheSettingsHome() {
        // The intent carries only the action and no code data, and that alone makes the receiver
        // open HomeActivity.
        app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openApplicationLaunchesAsksForAdminAndReadsTasks() {
        // package_name chooses what the activity does: this app's own package opens HomeActivity
        // and the activity finishes at once.
        OpenApplication open = Robolectric.buildActivity(OpenApplication.class,
                new Intent().putExtra("package_name", app.getPackageName())).create().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open.isFinishing());

        // The value lock makes it ask for device admin rights, naming LockReceiver as the admin
        // component.
        open = Robolectric.buildActivity(OpenApplication.class, new Intent().putExtra("package_name", "lock")).create().get();
        Intent admin = shadowOf(open).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, LockReceiver.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // A single running task is faked so the last mode has a task list to read; the test only
        // checks that the activity then finishes.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example", "com.example.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        open = Robolectric.buildActivity(OpenApplication.class, new Intent().putExtra("package_name", "last")).create().get();
        assertTrue(open.isFinishing());
    }

    @Test
    public void guideAsksForStorageThenRootAndDoneRecordsTheVersion() throws Exception {
        // SU_LOG names a file where lines sent to the root shell are expected to appear; deleting
        // it first lets the test tell whether root was asked for during this run.
        File suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
        UserGuide guide = Robolectric.buildActivity(UserGuide.class).setup().get();
        idle();
        // After two Next clicks the guide has requested storage access while root is still
        // untouched.
        guide.findViewById(R.id.next).performClick();
        guide.findViewById(R.id.next).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(suLog.exists());
        guide.findViewById(R.id.next).performClick();
        idle();
        // The log is polled for up to 250 × 20 ms = 5 s because it is written outside the main
        // looper, and its first line must be the request marker.
        for (int wait = 0; !suLog.exists() && wait < 250; wait++) Thread.sleep(20);
        assertEquals("# root requested", Files.readAllLines(suLog.toPath()).get(0));
        guide.findViewById(R.id.next).performClick();
        guide.findViewById(R.id.next).performClick();
        idle();
        // Done stores the current version code under FirstRun, the value HomeActivity compares
        // before opening the guide again, then asks for overlay permission and closes; the -1
        // default makes a skipped write fail.
        guide.findViewById(R.id.done).performClick();
        assertEquals(AppVersion.getVersionCode(app), prefs.getInt("FirstRun", -1));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(guide).getNextStartedActivityForResult().intent.getAction());
        assertTrue(guide.isFinishing());
    }
}
