/*
 * Drives the floating Flow service end to end. The service is created through a ServiceController
 * and its overlay button gets synthetic touch events. Results are read from the window manager,
 * broadcasts, started activities, preferences and the su log file. The looper helpers and await
 * link these steps, since Flow's gesture timing runs on delayed work that a plain idle() does not
 * reach. Preferences in FlowOpinion pick what each gesture does before start() creates the
 * service, and a test that restarts Flow destroys the old controller first.
 */
package com.bradaza.flow20.tasty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.services.ServicesTest;
import com.bradaza.flow20.views.RotaryDialView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);
    /**
     * Lines that reach the root shell are expected in this file, named by the SU_LOG environment
     * variable; awaitSu reads it.
     */
    private final File suLog = new File(System.getenv("SU_LOG"));
    /**
     * Held so tests can destroy the running Flow; start() overwrites it, so a test that starts
     * twice keeps only the newest controller.
     */
    private ServiceController<Flow> controller;

    @Before
    public void grantOverlay() {
        // Overlay drawing is granted because every test inspects windows Flow adds; the log is
        // deleted so a line left by an earlier test cannot satisfy awaitSu.
        ShadowSettings.setCanDrawOverlays(true);
        suLog.delete();
    }

    private Flow start() {
        // create() runs onCreate, and the idle() after it lets work Flow posts during creation run
        // before the test reads its fields.
        controller = Robolectric.buildService(Flow.class).create();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Both timestamps are zero for every event and the last argument is the meta state;
        // recycle() hands the event back to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipe(View view, float dx, float dy) {
        // One move makes a swipe: for example dx 0, dy -200 goes down at (300, 500), moves to
        // (300, 300) and lifts there.
        touch(view, MotionEvent.ACTION_DOWN, 300, 500);
        touch(view, MotionEvent.ACTION_MOVE, 300 + dx, 500 + dy);
        touch(view, MotionEvent.ACTION_UP, 300 + dx, 500 + dy);
    }

    static void taps(View view, int count) {
        // Taps are sent back to back with no looper time between them, so count taps arrive as one
        // burst.
        for (int i = 0; i < count; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 300, 500);
            touch(view, MotionEvent.ACTION_UP, 300, 500);
        }
    }

    /**
     * Polls check until it returns something other than null or false and hands that value back,
     * so it serves both to wait on a condition and to fetch a started activity once one exists; it
     * fails after five seconds of real time.
     */
    static <T> T await(Callable<T> check) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        T value;
        while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
            if (System.nanoTime() > end) fail("timed out");
            Thread.sleep(20);
            // Delayed work, on any looper, waits for the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return value;
    }

    /**
     * Passes when any line of the log equals line after trimming; earlier lines still count, so
     * exact equality is what keeps reboot from being matched by reboot -p.
     */
    private void awaitSu(String line) throws Exception {
        await(() -> suLog.exists() && Files.readAllLines(suLog.toPath()).stream()
                .anyMatch(written -> written.trim().equals(line)));
    }

    private List<View> windows() {
        // Robolectric records every view added through the window manager, which is how the tests
        // see Flow's overlay windows.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View button(Flow flow) {
        // Touches are dispatched to the background child of the start button, not to the button
        // view itself.
        return flow.mStartButtonView.findViewById(R.id.background);
    }

    @Test
    public void startsCentredWithNotificationAndRunsEachGestureThroughTheRootShell() throws Exception {
        // The four stored action ids bind single, double and triple taps and the long hold; the
        // swipes have no stored key and use whatever Flow falls back to.
        prefs.edit().putInt("Action_CLICK", 4).putInt("Action_DOUBLE", 11).putInt("Action_TRIPLE", 17)
                .putInt("Action_LONG", 18).commit();
        Flow flow = start();
        assertTrue(windows().contains(flow.mStartButtonView));
        assertTrue(windows().contains(flow.mLayoutContainer));
        // portraitX at half the screen width shows the button starts centred when no position is
        // saved; at 360dp and xhdpi that is 720 / 2 = 360 px.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, flow.mActionsHandler.portraitX);
        assertNotNull(shadowOf(flow).getLastForegroundNotification());
        // The first broadcast of the test is Flow's own STATUS with RUNNING true.
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Actions.STATUS, status.getAction());
        assertTrue(status.getBooleanExtra("RUNNING", false));

        View button = button(flow);
        // Each gesture is followed by awaitSu for its expected line, so a gesture that writes the
        // wrong command or none times out right there.
        swipe(button, 0, -200);
        awaitSu("26");
        swipe(button, 0, 200);
        awaitSu("4");
        swipe(button, -200, 0);
        awaitSu("82");
        swipe(button, 200, 0);
        awaitSu("187");
        taps(button, 1);
        awaitSu("3");
        taps(button, 2);
        awaitSu("120");
        taps(button, 3);
        awaitSu("reboot -p");
        // The hold is checked while the finger is still down: await moves the clock until the
        // long-press action writes reboot, and only then is the touch released.
        touch(button, MotionEvent.ACTION_DOWN, 300, 500);
        awaitSu("reboot");
        touch(button, MotionEvent.ACTION_UP, 300, 500);
    }

    @Test
    public void hidesForBlockedAppsAndTogglesFromTheNotification() throws Exception {
        // A blocked package hides the button when its window comes to the front, and any other
        // package shows it again.
        prefs.edit().putStringSet("Flow_BlockedApps", Collections.singleton("com.blocked")).commit();
        Flow flow = start();
        app.sendBroadcast(new Intent(Actions.ACTION_WINDOW_CHANGED).putExtra("Package", "com.blocked").putExtra("Class", "A"));
        idle();
        assertTrue(flow.mHidden);
        app.sendBroadcast(new Intent(Actions.ACTION_WINDOW_CHANGED).putExtra("Package", "com.other").putExtra("Class", "B"));
        idle();
        assertFalse(flow.mHidden);
        // ACTION_RECEIVER flips mHidden on every arrival, whichever app is in front.
        app.sendBroadcast(new Intent(Actions.ACTION_RECEIVER));
        idle();
        assertTrue(flow.mHidden);
        app.sendBroadcast(new Intent(Actions.ACTION_RECEIVER));
        idle();
        assertFalse(flow.mHidden);
        // STOP sent from another package must not make Flow stop itself.
        ServicesTest.otherApp().sendBroadcast(new Intent(Actions.STOP));
        idle();
        assertFalse(shadowOf(flow).isStoppedBySelf());
    }

    private void dragTo(View button, float x, float y) {
        // Half a second passes after each move so time-based steps in the drag, such as entering
        // drag mode, can fire.
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapThenDragSnapsToTheEdgeSavesThePositionAndDropOnTheBoxStops() {
        Flow flow = start();
        View button = button(flow);
        // A tap followed at once by a press starts the tap-then-drag gesture; the first move after
        // half a second puts Flow in drag mode.
        taps(button, 1);
        touch(button, MotionEvent.ACTION_DOWN, 300, 500);
        dragTo(button, 250, 450);
        assertTrue(flow.mDragging);
        dragTo(button, 150, 400);
        // Released left of centre, the button settles on the left edge at marginX once a second of
        // animation has run.
        touch(button, MotionEvent.ACTION_UP, 150, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(flow.mActionsHandler.marginX, flow.mParamsStartButton.x);
        // Destroying the service saves the settled x under currentVerticalX, and a new Flow
        // started from the same preferences uses it as its portrait x.
        controller.destroy();
        assertEquals(flow.mActionsHandler.marginX, prefs.getInt("currentVerticalX", -1));
        assertEquals(flow.mActionsHandler.marginX, start().mActionsHandler.portraitX);

        // start() above replaced controller, so this is the newly started Flow.
        flow = controller.get();
        button = button(flow);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        taps(button, 1);
        touch(button, MotionEvent.ACTION_DOWN, 300, 500);
        dragTo(button, 250, 450);
        // The drop point is the bottom centre, ten pixels above the screen edge, and Flow must
        // call stopSelf within the two seconds of settling that follow.
        dragTo(button, width / 2f, height - 20);
        dragTo(button, width / 2f, height - 10);
        touch(button, MotionEvent.ACTION_UP, width / 2f, height - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(flow).isStoppedBySelf());
    }

    @Test
    public void releasingAsSoonAsAHoldStartsTheMoveSnapsTheButton() throws Exception {
        // With this hold action a hold starts moving the button; await moves the clock until the
        // handler reports the drag has begun.
        prefs.edit().putInt("Action_LONG", 10).commit();
        Flow flow = start();
        Flow.TouchHandler handler = (Flow.TouchHandler) flow.touchListener;
        touch(button(flow), MotionEvent.ACTION_DOWN, 300, 500);
        await(() -> handler.mGestureDrag);
        // Lifting without any move must still settle the button: it snaps to the right edge at
        // width - stop button width - marginX and stays visible.
        touch(button(flow), MotionEvent.ACTION_UP, 300, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width - flow.mStopButtonView.getWidth() - flow.mActionsHandler.marginX, flow.mParamsStartButton.x);
        assertEquals(View.VISIBLE, flow.mStartButtonView.getVisibility());
    }

    @Test
    public void holdingASwipeAdjustsTheMusicVolume() {
        // Binding Action_UP to this action makes a held upward swipe change the music volume.
        prefs.edit().putInt("Action_UP", 23).commit();
        Flow flow = start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View button = button(flow);
        touch(button, MotionEvent.ACTION_DOWN, 300, 500);
        // Five moves from y 400 to 360 in steps of 10 keep the finger above the 500 start point,
        // and the whole gesture must raise the volume by exactly one step.
        for (int y = 400; y >= 360; y -= 10) {
            touch(button, MotionEvent.ACTION_MOVE, 300, y);
        }
        touch(button, MotionEvent.ACTION_UP, 300, 360);
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private Flow startInCentreMode(int mode) {
        // The old service is destroyed first so only one Flow's views remain, and centerMode is
        // stored as a string, the form Flow reads it in.
        if (controller != null) controller.destroy();
        prefs.edit().putString("centerMode", String.valueOf(mode)).commit();
        return start();
    }

    private static int markerColourAt(View dial, float angle, int frames) {
        // The dial is drawn frames times into the same bitmap before sampling, giving any
        // animation started by the draw calls frames to advance.
        Bitmap bitmap = Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            dial.draw(new Canvas(bitmap));
        }
        // The pixel is read at 0.69 of the radius along angle, with y growing downward: angle 0 is
        // to the right, PI/2 below; for a 200 px dial r is 100 and angle 0 reads (169, 100).
        float r = dial.getWidth() / 2f;
        return bitmap.getPixel((int) (r + Math.cos(angle) * r * 0.69), (int) (r + Math.sin(angle) * r * 0.69));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void centreModesShowTintedIconSpeedDialOrNothing() {
        // White is the icon tint and the active marker colour; the app's material purple is the
        // inactive marker.
        int white = Color.WHITE, purple = app.getResources().getColor(R.color.material_purple);
        Flow flow = startInCentreMode(0);
        ImageView icon = flow.mStartButtonView.findViewById(R.id.centerIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Mode 0 shows the centre icon tinted white with SRC_ATOP and hides the network module.
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        assertEquals(View.GONE, flow.mStartButtonView.findViewById(R.id.net_module).getVisibility());

        // Traffic totals are set before mode 1 starts so the first sample has a baseline; with no
        // change over two seconds both rates read 0B/s.
        ShadowTrafficStats.setTotalRxBytes(50_000_000);
        ShadowTrafficStats.setTotalTxBytes(4_000_000);
        flow = startInCentreMode(1);
        assertEquals(View.GONE, flow.mStartButtonView.findViewById(R.id.centerIcon).getVisibility());
        assertEquals(View.VISIBLE, flow.mStartButtonView.findViewById(R.id.net_module).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0B/s", flow.mUploadText.getText().toString());
        assertEquals("0B/s", flow.mDownloadText.getText().toString());
        // Over the next 1.5 s the totals rise by 153,600 upload and 1,536,000 download bytes, that
        // is 102,400 and 1,024,000 bytes a second; in steps of 1024 these are 100 K and about 0.98
        // M, the texts expected below.
        ShadowTrafficStats.setTotalRxBytes(51_536_000);
        ShadowTrafficStats.setTotalTxBytes(4_153_600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("100.00Kb/s", flow.mUploadText.getText().toString());
        assertEquals(".98Mb/s", flow.mDownloadText.getText().toString());
        // The upload text must have a laid-out height and sit above the network icon.
        assertTrue(flow.mUploadText.getHeight() > 0);
        assertTrue(flow.mUploadText.getBottom() <= flow.mStartButtonView.findViewById(R.id.netIcon).getTop());
        // After destroy the counters keep changing yet the text keeps its last value, so the
        // periodic update ends with the service; controller is cleared so the next start does not
        // destroy again.
        controller.destroy();
        controller = null;
        ShadowTrafficStats.setTotalRxBytes(60_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("100.00Kb/s", flow.mUploadText.getText().toString());

        // Mode -1 shows neither the icon nor the network module.
        flow = startInCentreMode(-1);
        assertEquals(View.GONE, flow.mStartButtonView.findViewById(R.id.centerIcon).getVisibility());
        assertEquals(View.GONE, flow.mStartButtonView.findViewById(R.id.net_module).getVisibility());

        // Mode 2 makes the start view itself a RotaryDialView, which takes the touches directly.
        flow = startInCentreMode(2);
        View dial = flow.mStartButtonView;
        assertTrue(dial instanceof RotaryDialView);
        // Moving from (300, 500) to (500, 500) points right, so after 150 frames the marker at
        // angle 0 is white while the opposite side is still purple.
        touch(dial, MotionEvent.ACTION_DOWN, 300, 500);
        touch(dial, MotionEvent.ACTION_MOVE, 500, 500);
        assertEquals(white, markerColourAt(dial, 0, 150));
        assertEquals(purple, markerColourAt(dial, (float) Math.PI, 1));
        // Moving to (300, 700) points down, so the white marker turns to PI/2 and angle 0 goes
        // back to purple.
        touch(dial, MotionEvent.ACTION_MOVE, 300, 700);
        assertEquals(white, markerColourAt(dial, (float) Math.PI / 2, 150));
        assertEquals(purple, markerColourAt(dial, 0, 1));
    }

    private View tapBoundTo(int action) {
        if (controller != null) controller.destroy();
        // The previous Flow is destroyed first, and the preferences, with doubleTapDrag off and
        // the tap bound to action, are written before start() so the new service reads them.
        prefs.edit().putBoolean("doubleTapDrag", false).putInt("Action_CLICK", action).commit();
        View button = button(start());
        taps(button, 1);
        return button;
    }

    private Intent lastBroadcast(String action) {
        // Searches from the newest broadcast back and returns null when none has the action, so
        // await keeps polling.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void tapActionsReachAppsShortcutsBroadcastsHelperAndLock() throws Exception {
        // These keys give the tap actions their targets: an activity, a shortcut stored as an
        // intent URI, and a broadcast action.
        prefs.edit().putString("PackageName_CLICK", "com.example.app").putString("ActivityName_CLICK", "com.example.app.Main")
                .putString("Shortcut_CLICK", new Intent("com.example.SHORTCUT").toUri(0))
                .putString("Broadcast_CLICK", "com.example.BROADCAST").commit();
        // App, shortcut and broadcast results are checked right after the tap, while the home and
        // lock activities are fetched with await.
        tapBoundTo(27);
        assertEquals("com.example.app.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tapBoundTo(14);
        assertEquals("com.example.SHORTCUT", shadowOf(app).getNextStartedActivity().getAction());
        tapBoundTo(15);
        assertNotNull(lastBroadcast("com.example.BROADCAST"));
        tapBoundTo(5);
        assertTrue(await(() -> shadowOf(app).getNextStartedActivity()).hasCategory(Intent.CATEGORY_HOME));
        tapBoundTo(16);
        // The lock action starts an activity with package_name lock, the extra that
        // OpenApplication answers with a device admin request in ServicesTest.
        assertEquals("lock", await(() -> shadowOf(app).getNextStartedActivity()).getStringExtra("package_name"));

        // Helper actions open the accessibility settings until the helper answers
        View button = tapBoundTo(6);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, await(() -> shadowOf(app).getNextStartedActivity()).getAction());
        // The helper status broadcast marks the helper as running, after which the same tap sends
        // flow.help.event with GLOBAL_ACTION_BACK, the request KeyHelper performs in ServicesTest.
        app.sendBroadcast(new Intent(Actions.ACTION_HELPER_STATUS).putExtra("Running", true));
        idle();
        taps(button, 1);
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK,
                await(() -> lastBroadcast("flow.help.event")).getIntExtra("GLOBAL_ACTION", -1));
    }

    /** Installs an activity that the launcher lists, and returns its info. */
    public static ActivityInfo addLauncherApp(ComponentName component) throws Exception {
        // addActivityIfNotPresent leaves an existing entry alone; the MAIN and LAUNCHER filter
        // makes launcher queries list the activity.
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, launcher);
        return info;
    }

    @Test
    public void withRootOffARecentAppTapLaunchesTheLastUsedApp() throws Exception {
        ComponentName recent = new ComponentName("com.example.recent", "com.example.recent.Main");
        addLauncherApp(recent);
        // Two packages get usage, front last used at 2000 and recent at 1000, both inside the 0 to
        // Long.MAX_VALUE window; the tap must launch recent, the one used before the newest.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        for (String pkg : new String[]{"com.example.front", "com.example.recent"}) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                    .setLastTimeUsed(pkg.endsWith("front") ? 2000 : 1000).build());
        }
        // With useRoot off the action must work without the root shell, so the su log must not
        // even be created.
        prefs.edit().putBoolean("useRoot", false).commit();
        tapBoundTo(21);
        assertEquals(recent, await(() -> shadowOf(app).getNextStartedActivity()).getComponent());
        assertFalse(suLog.exists());
    }
}
