/*
 * An accessibility service that reports window changes and performs global actions for the rest of
 * the app through broadcasts. On connecting, it registers a receiver that runs a requested global
 * action or answers a helper check, then announces that it is running. Window events are broadcast
 * with the package and class name. On destroy or interrupt, it announces that it has stopped.
 */
package com.bradaza.flow20.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import com.bradaza.flow20.actions.Actions;

public class KeyHelper extends AccessibilityService {

    private boolean running = false;
    PackageManager packageManager;
    InputMethodManager inputMethodManager;

    private class HelpEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("flow.help.event".equals(action)) {
                // Runs the global action code from the "GLOBAL_ACTION" extra, and performs Back
                // when the extra is missing.
                int globalAction = intent.getIntExtra("GLOBAL_ACTION", GLOBAL_ACTION_BACK);
                performGlobalAction(globalAction);
            } else if (Actions.ACTION_CHECK_HELPER.equals(action)) {
                //Reply that the helper is running
                Intent help = new Intent(Actions.ACTION_HELPER_STATUS);
                help.putExtra("Running", true);
                sendBroadcast(help);
            }
        }
    }

    HelpEventReceiver receiver;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Other event types are ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            try {
                // Events with a null or empty package name are only logged. A class name is also
                // needed before anything is broadcast.
                if (event.getPackageName() != null && !event.getPackageName().equals("")) {
                    if (event.getPackageName() != null && event.getClassName() != null) {
                        Intent packageNameBroadcast = new Intent(Actions.ACTION_WINDOW_CHANGED);
                        packageNameBroadcast.putExtra("Package", event.getPackageName());
                        packageNameBroadcast.putExtra("Class", event.getClassName());
                        // Only receivers holding Actions.PERMISSION get the package and class.
                        sendBroadcast(packageNameBroadcast, Actions.PERMISSION);
                    }
                } else {
                    Log.i("Flow_Float", "QAQ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        // receiver stays null if the service never connected, and the check skips unregistering in
        // that case.
        if (receiver != null) unregisterReceiver(receiver);
        Intent stopWatch = new Intent(Actions.ACTION_HELPER_STATUS);
        stopWatch.putExtra("Running", false);
        sendBroadcast(stopWatch);
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Intent stopWatch = new Intent(Actions.ACTION_HELPER_STATUS);
        stopWatch.putExtra("Running", false);
        sendBroadcast(stopWatch);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        receiver = new HelpEventReceiver();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        packageManager = getPackageManager();

        // The receiver accepts only senders holding Actions.PERMISSION. The broadcast that follows
        // tells listeners the helper is up.
        IntentFilter filter = new IntentFilter("flow.help.event");
        filter.addAction(Actions.ACTION_CHECK_HELPER);
        registerReceiver(receiver, filter, Actions.PERMISSION, null);
        Intent startWatch = new Intent(Actions.ACTION_HELPER_STATUS);
        startWatch.putExtra("Running", true);
        sendBroadcast(startWatch);
    }
}
