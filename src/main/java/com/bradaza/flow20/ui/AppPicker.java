package com.bradaza.flow20.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity for choosing apps.
 *
 * @attr type Mode of this activity, 1 is for blocked apps, 2 for function choosing.
 * @attr prefs SharedPreferences for storing blocked apps and chosen apps.
 * @attr apps List of AppInfo for showing in the list.
 * @attr gesture The gesture need to apply new function.
 * @attr selectedIndex Index of selected app for function choosing mode.
 * @attr serviceRunning Whether Flow is running.
 * @attr blockedApps Set of blocked apps package names.
 */
public class AppPicker extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private int type;
    private SharedPreferences prefs;
    private ListViewCompat listView = null;
    private List<AppInfo> apps = null;
    private FloatingActionButton fab;
    private BroadcastReceiver receiver;
    private String gesture;
    private int selectedIndex;
    private boolean serviceRunning = false;
    private Set<String> blockedApps;
    private AppAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_picker);

        //Init SharedPreferences
        prefs = getSharedPreferences(
                "FlowOpinion", MODE_PRIVATE);

        //Load the blocked apps list as a copy, the returned set must not be modified
        blockedApps = new HashSet<String>(prefs.getStringSet(
                "Flow_BlockedApps", new HashSet<String>()));

        //Init type
        Intent i = getIntent();
        // A missing extra is treated as type 1, blocked app selection.
        type = i.getIntExtra("TYPE", 1);

        //Get gesture as String if necessary
        gesture = i.getStringExtra("GESTURE");

        //Load toolbar for title update
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Colour the status bar in API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.colorPrimaryDark));
        }

        //Load list view
        listView = (ListViewCompat) findViewById(R.id.listView);
        //App List init
        apps = new ArrayList<>();
        //Init adapter in this activity
        adapter = new AppAdapter(this, apps, type == 1);
        listView.setAdapter(adapter);

        //Load apps informations
        listView.post(new Runnable() {
            @Override
            public void run() {
                loadApps();
            }
        });
        listView.setOnItemClickListener(this);

        //Enable nested scrolling in API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }

        //Load FAB, hidden until an item is clicked
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    //Request for service status
                    Intent intent = new Intent(Actions.REQUEST_STATUS);
                    // The reply arrives later through the receiver, so serviceRunning checked
                    // below still holds the value from earlier replies.
                    sendBroadcast(intent);

                    //Save blocked apps information
                    prefs.edit().putStringSet(
                            "Flow_BlockedApps", blockedApps).apply();
                    // When no status reply has arrived, the service is assumed stopped and
                    // accessibility settings are opened.
                    if (!serviceRunning) {
                        //Open accessibility settings so the service can be started
                        Intent startService =
                                new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startService);
                        Toast.makeText(AppPicker.this, "Start Service!", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (type == 2) {
                    //Save the selected app to SP and apply
                    prefs.edit().putString(
                            "PackageName_" + gesture,
                            apps.get(selectedIndex).getPackageName()).apply();
                    prefs.edit().putString(
                            "ActivityName_" + gesture,
                            apps.get(selectedIndex).getActivityName()).apply();
                }

                finish();
            }
        });

        //Listen to the status of service
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.STATUS_CHANGED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only STATUS_CHANGED is registered, so this check always passes for this
                // receiver.
                if (intent.getAction().equals(Actions.STATUS_CHANGED)) {
                    serviceRunning = intent.getBooleanExtra("Running", false);
                    toolbar.setTitle(serviceRunning ? "Service Is Running" : getTitle());
                }
            }
        };
        // Registered here and unregistered in onDestroy; the two must stay paired or the receiver
        // leaks.
        registerReceiver(receiver, intentFilter, Actions.PERMISSION, null);
        // Asks the service for its status right away so serviceRunning is known before the FAB is
        // pressed.
        sendBroadcast(new Intent(Actions.REQUEST_STATUS));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (type == 1) {
            //For selection of blocked apps, update the blocked status
            CheckBox checkBox =
                    (CheckBox) view.findViewById(R.id.checkBox);
            // blockedApps is the source of truth; the check box and AppInfo flag are kept in step
            // with it.
            if (blockedApps.contains(apps.get(position).getPackageName())) {
                checkBox.setChecked(false);
                apps.get(position).setBlocked(false);
                blockedApps.remove(apps.get(position).getPackageName());
            } else {
                blockedApps.add(apps.get(position).getPackageName());
                checkBox.setChecked(true);
                apps.get(position).setBlocked(true);
            }
        } else if (type == 2) {
            //For selection of function, update only selectedIndex.
            selectedIndex = position;
        }
        fab.show();
    }

    /**
     * Load all information of apps from packageManager.
     */
    public void loadApps() {
        PackageManager manager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);

        // apps is always set before this posted call runs, so the branch is always taken here.
        if (apps != null) {
            apps.clear();
            for (ResolveInfo ri : availableActivities) {
                String activityName = ri.activityInfo.name;
                String packageName = ri.activityInfo.packageName;
                String label = ri.loadLabel(manager).toString();
                Drawable icon = ri.loadIcon(manager);

                AppInfo appInfo = new AppInfo();
                appInfo.setLabel(label);
                appInfo.setPackageName(packageName);
                appInfo.setIcon(icon);
                appInfo.setActivityName(activityName);

                //Set blocked state according to blockedApps
                if (blockedApps.contains(packageName)) {
                    appInfo.setBlocked(true);
                } else {
                    appInfo.setBlocked(false);
                }
                apps.add(appInfo);
            }
        }

        listView.deferNotifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }
}
