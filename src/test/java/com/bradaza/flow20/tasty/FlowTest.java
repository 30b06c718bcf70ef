package com.bradaza.flow20.tasty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);
    private final File suLog = new File(System.getenv("SU_LOG"));
    private ServiceController<Flow> controller;

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        suLog.delete();
    }

    private Flow start() {
        controller = Robolectric.buildService(Flow.class).create();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipe(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 300, 500);
        touch(view, MotionEvent.ACTION_MOVE, 300 + dx, 500 + dy);
        touch(view, MotionEvent.ACTION_UP, 300 + dx, 500 + dy);
    }

    static void taps(View view, int count) {
        for (int i = 0; i < count; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 300, 500);
            touch(view, MotionEvent.ACTION_UP, 300, 500);
        }
    }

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

    private void awaitSu(String line) throws Exception {
        await(() -> suLog.exists() && Files.readAllLines(suLog.toPath()).stream()
                .anyMatch(written -> written.trim().equals(line)));
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View button(Flow flow) {
        return flow.mStartButtonView.findViewById(R.id.background);
    }

    @Test
    public void startsCentredWithNotificationAndRunsEachGestureThroughTheRootShell() throws Exception {
        prefs.edit().putInt("Action_CLICK", 4).putInt("Action_DOUBLE", 11).putInt("Action_TRIPLE", 17)
                .putInt("Action_LONG", 18).commit();
        Flow flow = start();
        assertTrue(windows().contains(flow.mStartButtonView));
        assertTrue(windows().contains(flow.mLayoutContainer));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, flow.mActionsHandler.portraitX);
        assertNotNull(shadowOf(flow).getLastForegroundNotification());
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Actions.STATUS, status.getAction());
        assertTrue(status.getBooleanExtra("RUNNING", false));

        View button = button(flow);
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
        touch(button, MotionEvent.ACTION_DOWN, 300, 500);
        awaitSu("reboot");
        touch(button, MotionEvent.ACTION_UP, 300, 500);
    }
}
