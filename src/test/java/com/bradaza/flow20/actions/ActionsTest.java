/*
 * Builds Actions from the FlowOpinion preferences under Robolectric and checks what the
 * constructor derives: default action ids and switches with nothing stored, then flags, intents
 * and empty slots from stored values.
 */
package com.bradaza.flow20.actions;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test builds its own Actions, so values written in one test are read only by that test's
     * constructor call.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);

    @Test
    public void defaultsBindTheFourSwipesAndTapOnly() {
        Actions actions = new Actions(context, prefs);
        // Matches DEFAULT_ACTIONS; the three -1 entries leave double tap, triple tap and long
        // press off.
        assertEquals(Arrays.asList(3, 0, 1, 2, 5, -1, -1, -1), actions.actionIds);
        assertFalse(actions.doubleTap || actions.tripleTap || actions.longPress);
        assertFalse(actions.adjustOnUp || actions.dragOnUp || actions.dragAfterHold);
        // With no stored position the portrait X falls back to -1.
        assertEquals(-1, actions.portraitX);
        // The default pattern number 10 resolves to the center_10 drawable.
        assertEquals(context.getResources().getIdentifier("center_10", "drawable", context.getPackageName()),
                actions.iconResource);
    }

    @Test
    public void storedGesturesDeriveTheirSwitchesAndTargets() {
        // 30, 31 and 23 are the hold-to-adjust ids and 10 is MOVE, so UP, LEFT and RIGHT adjust
        // while DOWN and LONG drag.
        prefs.edit().putInt("Action_UP", 30).putInt("Action_DOWN", 10).putInt("Action_LEFT", 31)
                .putInt("Action_RIGHT", 23).putInt("Action_DOUBLE", 7).putInt("Action_TRIPLE", 8)
                .putInt("Action_LONG", 10).putString("PackageName_LONG", "com.example")
                .putString("ActivityName_LONG", "com.example.Main")
                .putString("Shortcut_DOUBLE", "#Intent;X.a=b;end").commit();
        Actions actions = new Actions(context, prefs);
        assertTrue(actions.adjustOnUp && actions.adjustOnLeft && actions.adjustOnRight);
        assertFalse(actions.adjustOnDown);
        assertTrue(actions.dragOnDown && actions.dragAfterHold);
        assertFalse(actions.dragOnUp);
        assertTrue(actions.doubleTap && actions.tripleTap && actions.longPress);
        assertEquals(7, actions.doubleTapAction);
        // Index 7 is LONG, the only gesture given both a package and an activity name.
        assertEquals("com.example.Main", actions.appIntents[7].getComponent().getClassName());
        // CLICK has no stored package or activity, so no launcher intent is built.
        assertNull(actions.appIntents[4]);
        // The stored shortcut is expected to fail parsing, which leaves DOUBLE's slot null.
        assertNull(actions.customActivities[5]);
    }
}
