/*
 * Starts the Flow service after the device boots, unless the user has turned that off in the
 * private "FlowOpinion" preferences.
 */
package com.bradaza.flow20.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.bradaza.flow20.tasty.Flow;

public class BootReceiver extends BroadcastReceiver {
    public final static int sdkLevel = android.os.Build.VERSION.SDK_INT;
    private SharedPreferences tempPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        tempPrefs = context.getSharedPreferences("FlowOpinion", Context.MODE_PRIVATE);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The setting defaults to true, so boot start stays on until it has been stored as
            // false.
            if (tempPrefs.getBoolean("Flow_Boot_Start", true)) {
                Intent bootIntent = new Intent(context, Flow.class);
                context.startService(bootIntent);
            }
        }
    }
}
