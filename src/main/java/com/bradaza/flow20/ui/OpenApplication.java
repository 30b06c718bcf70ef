/*
 * Performs one action chosen by the "package_name" extra, then closes. "lock" opens the system
 * screen that asks the user to enable LockReceiver as a device administrator, and finishes when
 * that screen returns. "last" logs the package of the foreground task and finishes. Any other
 * value is treated as a package name whose launcher activity is started.
 */
package com.bradaza.flow20.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.bradaza.flow20.R;
import com.bradaza.flow20.services.LockReceiver;

import java.util.List;

public class OpenApplication extends Activity {


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestcode,int resultcode,Intent data) {
        // Both branches finish, so any result from the administrator screen, granted or not,
        // closes the activity.
        if (requestcode == 0 && resultcode == RESULT_OK) {
            finish();
        } else {
            finish();
        }
        super.onActivityResult(requestcode, resultcode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        String packageName=intent.getStringExtra("package_name");
        // The extra must be present.
        if(packageName.equals("lock")){
            ComponentName adminComponent;
            adminComponent=new ComponentName(this, LockReceiver.class);

            Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Lock");
            startActivityForResult(adminIntent, 0);
        }else if(packageName.equals("last")){
            ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            PackageManager pm = getPackageManager();
            // Each iteration asks again for the single top task and logs its package, so the three
            // tasks fetched here only set how many times it is logged.
            List<ActivityManager.RunningTaskInfo> runningTasks = actManager.getRunningTasks(3);
            for(ActivityManager.RunningTaskInfo taskInfo : runningTasks){
                List<ActivityManager.RunningTaskInfo> topTasks = actManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo topTask = topTasks.get(0);
                Log.d("dd",topTask.topActivity.getPackageName());
            }
            finish();
        }else {
            // Returns null for a package without a launchable activity; then nothing is started
            // and the activity stays open.
            Intent i= getPackageManager().getLaunchIntentForPackage(packageName);
        if(i != null){
            startActivity(i);

            finish();
        }}
        // Still runs after finish above, since finish does not end onCreate.
        setContentView(R.layout.content_home);
    }
}
