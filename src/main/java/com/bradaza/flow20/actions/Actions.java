/*
 * Holds the app's broadcast action names, its permission name, the gesture table and a settings
 * snapshot that the constructor builds from a Context and a SharedPreferences. The constructor
 * walks GESTURES by index and reads "Action_", "PackageName_", "ActivityName_", "Shortcut_" and
 * "Broadcast_" keys for each gesture, filling parallel arrays in the same order. It then derives
 * the on/off and drag/adjust switches from those action ids, reads the remaining flags and
 * positions, and converts fixed dp sizes to pixels from the display metrics. Fields are not
 * refreshed from the preferences after construction.
 */
package com.bradaza.flow20.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.util.TypedValue;

import com.bradaza.flow20.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The broadcast actions shared by the app's parts, and the settings Flow and InputThread run
 * with, read once from the FlowOpinion preferences.
 */
public class Actions {

    // Flow's status, extra RUNNING
    public static final String RUNNING_STATE = "com.bradaza.flow20.STATUS";
    /**
     * STATUS and ACTION_FLOW_STATUS hold the same string as RUNNING_STATE, so a receiver
     * registered under any of the three names matches the same broadcasts.
     */
    public static final String STATUS = RUNNING_STATE;
    public static final String ACTION_FLOW_STATUS = RUNNING_STATE;
    // Asks Flow for its status
    public static final String RUNNING_QUERY = "com.bradaza.flow20.QUERY_STATUS";
    /**
     * Both aliases hold the RUNNING_QUERY string.
     */
    public static final String QUERY_STATUS = RUNNING_QUERY;
    public static final String ACTION_REQUEST_STATUS = RUNNING_QUERY;
    // Stops Flow
    public static final String BROADCAST_KILL = "com.bradaza.flow20.STOP";
    /**
     * Both aliases hold the BROADCAST_KILL string.
     */
    public static final String STOP = BROADCAST_KILL;
    public static final String ACTION_STOP_FLOW = BROADCAST_KILL;
    // The accessibility helper's status, extra Running
    public static final String ACTION_HELPER_STATUS = "com.bradaza.flow20.HELPER_STATUS";
    /**
     * Both aliases hold the ACTION_HELPER_STATUS string.
     */
    public static final String CALL_HOME_RESULT = ACTION_HELPER_STATUS;
    public static final String STATUS_CHANGED = ACTION_HELPER_STATUS;
    // Asks the helper for its status
    public static final String ACTION_CHECK_HELPER = "com.bradaza.flow20.CHECK_HELPER";
    /**
     * Both aliases hold the ACTION_CHECK_HELPER string.
     */
    public static final String CALL_HOME = ACTION_CHECK_HELPER;
    public static final String REQUEST_STATUS = ACTION_CHECK_HELPER;
    // The window in front changed, extras Package and Class
    public static final String ACTION_WINDOW_CHANGED = "com.bradaza.flow20.WINDOW_CHANGED";
    /**
     * Holds the same string as ACTION_WINDOW_CHANGED.
     */
    public static final String BROADCAST_ACCESSIBILITY = ACTION_WINDOW_CHANGED;
    // Hides or shows the button, from the notification
    public static final String ACTION_RECEIVER = "com.bradaza.flow20.TOGGLE";
    // From other apps, when accessibilityHiding is on
    public static final String ACTION_ACCESSIBILITY_SURPRESS = "com.bradaza.flow20.ACCESSIBILITY_SURPRESS";
    public static final String ACTION_ACCESSIBILITY_DETONATE = "com.bradaza.flow20.ACCESSIBILITY_DETONATE";
    public static final String ACTION_ACCESSIBILITY_TOGGLE = "com.bradaza.flow20.ACCESSIBILITY_TOGGLE";
    // A signature permission: only this app may send the broadcasts its receivers act on, or
    // receive the helper's window changes
    public static final String PERMISSION = "com.bradaza.flow20.permission.INTERNAL_BROADCAST";

    // The gestures in Flow's order: a gesture's index is its pos in performAction
    public static final String[] GESTURES = {"UP", "DOWN", "LEFT", "RIGHT", "CLICK", "DOUBLE", "TRIPLE", "LONG"};
    /**
     * Indexed like GESTURES: UP→3, DOWN→0, LEFT→1, RIGHT→2, CLICK→5, and -1 for DOUBLE, TRIPLE and
     * LONG, which the constructor reads as those gestures being off.
     */
    private static final int[] DEFAULT_ACTIONS = {3, 0, 1, 2, 5, -1, -1, -1};
    // Actions that adjust a setting while the swipe is held, and the move action
    public static final int ADJUST_VOLUME = 23, ADJUST_BRIGHTNESS = 30, ADJUST_RING = 31, MOVE = 10;

    /**
     * A copy of the stored set, so edits here leave the set returned by the preferences untouched.
     */
    public Set<String> excludedApps;
    public int backgroundColor;
    public boolean customBackground;
    public int foregroundColor;
    public boolean customIcon;
    /**
     * The stored pattern number (key Flow_Eye_Pattern, default 10), which also names the drawable.
     */
    public int colorMode;
    /**
     * Drawable id of center_<colorMode>, or 0 when no drawable of that name exists.
     */
    public int iconResource;

    /**
     * Copies of the per-gesture ids, taken by fixed index from the loop's results.
     */
    public int upAction, downAction, leftAction, rightAction;
    public int tapAction, doubleTapAction, tripleTapAction, holdAction;
    /**
     * One entry per gesture in GESTURES order; it is only appended to, so a single construction
     * leaves exactly eight entries.
     */
    public List<Integer> actionIds = new ArrayList<>();
    /**
     * Slots stay null for gestures without both a stored package and a stored activity.
     */
    public Intent[] appIntents = new Intent[GESTURES.length];
    /**
     * Slots stay null when no shortcut is stored or its URI fails to parse.
     */
    public Intent[] customActivities = new Intent[GESTURES.length];
    /**
     * Null where no "Broadcast_" key is stored for the gesture.
     */
    public String[] customBroadcasts = new String[GESTURES.length];

    /**
     * Derived from the action ids in the constructor, not read from preferences.
     */
    public boolean doubleTap, tripleTap, longPress;
    public boolean adjustOnUp, adjustOnDown, adjustOnLeft, adjustOnRight;
    public boolean dragOnUp, dragOnDown, dragOnLeft, dragOnRight, dragAfterHold;

    /**
     * Portrait coordinates default to -1 and landscape ones to 0 when nothing is stored.
     */
    public int portraitX, portraitY, landscapeX, landscapeY;
    /**
     * Not set by the constructor; it keeps its initial true.
     */
    public boolean portrait = true;
    // Whether the accessibility helper answered that it runs
    public boolean accessibilityEnabled = false;

    /**
     * Parsed from a string preference, so a stored value that isn't an integer makes the
     * constructor throw NumberFormatException.
     */
    public int centerMode;
    public boolean flat;
    public boolean useRoot, doubleTapDrag, vibrationEnabled;
    public boolean iconFollows, iconShrinks, iconFades, iconRotates, tiltWithGesture, growOnTouch,
            shrinkWithGesture, shakeOnFarSwipe, snapToEdge, autoFade, deleteZone;
    public boolean hideInLandscape, hideOnKeyboard, avoidKeyboard, accessibilityHiding,
            showNotification, visibleNotification;

    /**
     * Pixel sizes computed in the constructor from fixed dp values.
     */
    public int buttonSize, shadowSize, iconSize;
    /**
     * These keep their initial values; the constructor reads none of them from preferences.
     */
    public float buttonAlpha = 1f, fadeAlpha = 0.4f;
    public int fadeDelay = 3000, animationDuration = 200, resetDuration = 300;
    public int deleteSlideDistance, deleteIconOffset, marginX, marginY;
    public int vibrationDuration = 20, longPressDelay = 500, multiTapTimeout = 250;
    /**
     * Also computed from dp: 8 dp and 24 dp.
     */
    public int touchSlop, swipeThreshold;

    public Actions(Context context, SharedPreferences prefs) {
        // The default is an empty set, so excludedApps is never null after construction.
        excludedApps = new HashSet<>(prefs.getStringSet("Flow_BlockedApps", new HashSet<String>()));
        backgroundColor = prefs.getInt("Flow_Color_Personal_Color",
                context.getResources().getColor(R.color.material_purple));
        customBackground = prefs.getBoolean("Flow_Personal_Pic", false);
        foregroundColor = prefs.getInt("Flow_Pattern_Color",
                context.getResources().getColor(R.color.material_white));
        customIcon = prefs.getBoolean("Flow_Personal_Pattern_Pic", false);
        colorMode = prefs.getInt("Flow_Eye_Pattern", 10);
        // For example colorMode 10 looks up "center_10" in this app's drawable resources.
        iconResource = context.getResources().getIdentifier("center_" + colorMode, "drawable",
                context.getPackageName());

        int[] ids = new int[GESTURES.length];
        for (int pos = 0; pos < GESTURES.length; pos++) {
            String gesture = GESTURES[pos];
            // For example key "Action_UP", falling back to DEFAULT_ACTIONS[0] = 3 when absent.
            ids[pos] = prefs.getInt("Action_" + gesture, DEFAULT_ACTIONS[pos]);
            actionIds.add(ids[pos]);
            String packageName = prefs.getString("PackageName_" + gesture, null);
            String activityName = prefs.getString("ActivityName_" + gesture, null);
            // Both names must be stored; with only one, no launcher intent is built for the
            // gesture.
            if (packageName != null && activityName != null) {
                appIntents[pos] = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(packageName, activityName));
            }
            String shortcut = prefs.getString("Shortcut_" + gesture, null);
            if (shortcut != null) {
                try {
                    // The shortcut is stored as an intent URI; FLAG_ACTIVITY_NEW_TASK lets the
                    // intent be started from a Context that is not an activity.
                    customActivities[pos] = Intent.parseUri(shortcut, 0)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (URISyntaxException e) {
                    // A malformed URI leaves this gesture's slot null and the loop goes on with
                    // the next gesture.
                    e.printStackTrace();
                }
            }
            customBroadcasts[pos] = prefs.getString("Broadcast_" + gesture, null);
        }
        // These indices follow GESTURES: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 CLICK, 5 DOUBLE, 6
        // TRIPLE, 7 LONG.
        upAction = ids[0];
        downAction = ids[1];
        leftAction = ids[2];
        rightAction = ids[3];
        tapAction = ids[4];
        doubleTapAction = ids[5];
        tripleTapAction = ids[6];
        holdAction = ids[7];

        // -1 marks a gesture with no action, so it turns the matching switch off.
        doubleTap = doubleTapAction != -1;
        tripleTap = tripleTapAction != -1;
        longPress = holdAction != -1;
        adjustOnUp = isAdjust(upAction);
        adjustOnDown = isAdjust(downAction);
        adjustOnLeft = isAdjust(leftAction);
        adjustOnRight = isAdjust(rightAction);
        // A swipe bound to MOVE (10) drags the button; dragAfterHold does the same for the long
        // press.
        dragOnUp = upAction == MOVE;
        dragOnDown = downAction == MOVE;
        dragOnLeft = leftAction == MOVE;
        dragOnRight = rightAction == MOVE;
        dragAfterHold = holdAction == MOVE;

        portraitX = prefs.getInt("currentVerticalX", -1);
        portraitY = prefs.getInt("currentVerticalY", -1);
        landscapeX = prefs.getInt("currentHorizontalX", 0);
        landscapeY = prefs.getInt("currentHorizontalY", 0);

        centerMode = Integer.parseInt(prefs.getString("centerMode", "0"));
        flat = prefs.getBoolean("flat", false);
        useRoot = prefs.getBoolean("useRoot", true);
        doubleTapDrag = prefs.getBoolean("doubleTapDrag", true);
        vibrationEnabled = prefs.getBoolean("vibrationEnabled", true);
        iconFollows = prefs.getBoolean("iconFollows", true);
        iconShrinks = prefs.getBoolean("iconShrinks", true);
        iconFades = prefs.getBoolean("iconFades", false);
        iconRotates = prefs.getBoolean("iconRotates", false);
        tiltWithGesture = prefs.getBoolean("tiltWithGesture", false);
        growOnTouch = prefs.getBoolean("growOnTouch", true);
        shrinkWithGesture = prefs.getBoolean("shrinkWithGesture", false);
        shakeOnFarSwipe = prefs.getBoolean("shakeOnFarSwipe", true);
        snapToEdge = prefs.getBoolean("snapToEdge", true);
        autoFade = prefs.getBoolean("autoFade", false);
        deleteZone = prefs.getBoolean("deleteZone", true);
        hideInLandscape = prefs.getBoolean("hideInLandscape", false);
        hideOnKeyboard = prefs.getBoolean("hideOnKeyboard", false);
        avoidKeyboard = prefs.getBoolean("avoidKeyboard", false);
        accessibilityHiding = prefs.getBoolean("accessibilityHiding", false);
        showNotification = prefs.getBoolean("showNotification", true);
        visibleNotification = prefs.getBoolean("visibleNotification", false);

        // With the cast in dp, 56 dp at density 2.0 gives 112 px, and any fractional pixel result
        // is cut off.
        buttonSize = dp(context, 56);
        shadowSize = dp(context, 4);
        iconSize = dp(context, 28);
        deleteSlideDistance = dp(context, 120);
        deleteIconOffset = dp(context, 8);
        marginX = dp(context, 4);
        marginY = dp(context, 4);
        touchSlop = dp(context, 8);
        swipeThreshold = dp(context, 24);
    }

    /** Whether the action adjusts a setting while its swipe is held. */
    public static boolean isAdjust(int action) {
        // Only ids 23, 30 and 31 count; every other id, -1 included, returns false.
        return action == ADJUST_VOLUME || action == ADJUST_BRIGHTNESS || action == ADJUST_RING;
    }

    /**
     * Converts dp to pixels with the display metrics, truncating toward zero.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
