/*
 * Opens the home activity with a short toast on any broadcast it receives, without checking the
 * action.
 */
package com.bradaza.flow20.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bradaza.flow20.ui.HomeActivity;

public class SecretReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Starting", Toast.LENGTH_SHORT).show();
		Intent startIntent = new Intent(Intent.ACTION_MAIN);
		startIntent.setClass(context, HomeActivity.class);
		// A receiver's context is not an activity, so a new task is needed to start one.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startIntent);
	}

}
