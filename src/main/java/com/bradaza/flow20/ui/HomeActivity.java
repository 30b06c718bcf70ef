/*
 * Main screen: a navigation drawer swaps the content pane between settings fragments, and an
 * action-bar switch starts or stops the Flow service. A drawer selection only builds a fragment
 * transaction, which is committed when the drawer finishes closing. The service's state arrives
 * through Actions.STATUS broadcasts, which update the running flag and the switch and complete a
 * pending restart. onCreate sends Actions.QUERY_STATUS so a first status arrives without waiting
 * for a change. When the stored FirstRun value differs from the app's version code, the UserGuide
 * activity is started on top.
 */
package com.bradaza.flow20.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.bradaza.flow20.R;
import com.bradaza.flow20.tasty.Flow;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.actions.AppVersion;
import com.rey.material.widget.Switch;

public class HomeActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
/**
 * Platform fragment manager, so the content fragments it swaps are android.app fragments.
 */
private FragmentManager fragmentManager;
    /**
     * Transaction built by the latest drawer selection and not yet committed; null when nothing is
     * pending.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Only one of the two switches is used: the platform switch from API 21 on, and this library
     * switch below it, matching the casts in onCreateOptionsMenu. Both stay null until the menu is
     * created.
     */
    private Switch compatSwitch;
    private android.widget.Switch menuSwitch;
    private SharedPreferences prefs;
    /**
     * Last state reported by a STATUS broadcast; false until the first reply.
     */
    private boolean running=false;
    private BroadcastReceiver statusReceiver;
    /**
     * Set when a restart is requested while the service runs; cleared once the service is started
     * again after a non-running status.
     */
    private boolean restartPending=false;

    /**
     * Each content fragment is created once in onCreate and reused by every drawer selection.
     */
    private  AppearanceFragment appearanceFragment;
    private  HomeFragment homeFragment;
    private FunctionFragment functionFragment;
    private AboutFragment aboutFragment;
    private AdvanceFragment advanceFragment;
    private InterfaceFragment interfaceFragment;
    private android.support.graphics.drawable.VectorDrawableCompat drawerBackground;

    static {
        // Lets AppCompat load vector drawables referenced from resources on older platform
        // versions; a static block sets this before any instance inflates views.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int id = item.getItemId();
        // Each selection starts a fresh transaction that replaces any still uncommitted one, so
        // only the last choice before the drawer closes takes effect. An unmatched id leaves an
        // empty transaction that changes nothing when committed.
        fragmentTransaction = fragmentManager.beginTransaction();
        if (id == R.id.nav_appearance) {
            fragmentTransaction.replace(R.id.f_container,appearanceFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            toolbar.setTitle(R.string.title_2);
        } else if (id == R.id.nav_function) {
            fragmentTransaction.replace(R.id.f_container,functionFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            toolbar.setTitle(R.string.title_3);
        } else if (id == R.id.nav_interface) {
            fragmentTransaction.replace(R.id.f_container,interfaceFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            toolbar.setTitle(R.string.title_4);
        } else if (id == R.id.nav_advance) {
            fragmentTransaction.replace(R.id.f_container,advanceFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            toolbar.setTitle(R.string.title_5);
        } else if (id == R.id.nav_about) {
            fragmentTransaction.replace(R.id.f_container,aboutFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            toolbar.setTitle(R.string.title_6);
        }

        // Returning true marks the item as selected in the navigation view.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs=getSharedPreferences("FlowOpinion", MODE_PRIVATE);
        // UserGuide stores the version code under FirstRun when it finishes. The default -1 means
        // it never finished, and a new version code also differs, so the guide shows again after
        // each update.
        if(prefs.getInt("FirstRun", -1)!= AppVersion.getVersionCode(this)){
            startActivity(new Intent(this,UserGuide.class));
        }
        fragmentManager = getFragmentManager();
        homeFragment=new HomeFragment();
        appearanceFragment = new AppearanceFragment();
        functionFragment=new FunctionFragment();
        aboutFragment = new AboutFragment();
        advanceFragment=new AdvanceFragment();
        interfaceFragment=new InterfaceFragment();
        // Appearance settings are the initial content.
        fragmentManager.beginTransaction().replace(R.id.f_container,appearanceFragment).commit();

        IntentFilter filter=new IntentFilter();
        filter.addAction(Actions.STATUS);
        statusReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null checks cover broadcasts that arrive before onCreateOptionsMenu has
                // created the switch; running is kept so that method can set the switch
                // afterwards.
                if(intent.getAction().equals(Actions.STATUS)) {
                    running=intent.getBooleanExtra("RUNNING",false);
                    if (Build.VERSION.SDK_INT >= 21){
                    if(menuSwitch!=null)menuSwitch.setChecked(running);}
                    else{
                        if(compatSwitch!=null)compatSwitch.setChecked(running);
                    }
                    // Second half of a restart: the service is started again only once it reports
                    // that it has stopped, so the start follows the stop.
                    if(!running&&restartPending){
                        startService(new Intent(HomeActivity.this, Flow.class));
                        restartPending=false;
                    }
                }
            }
        };
        // Only broadcasts from senders holding Actions.PERMISSION are delivered; unregistered in
        // onDestroy.
        registerReceiver(statusReceiver,filter, Actions.PERMISSION, null);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Commit the pending fragment switch once the drawer has closed
                if(fragmentTransaction!=null){
                // The null check covers closes with no pending selection, such as a swipe or the
                // back key; clearing the field keeps the same transaction from being committed
                // twice.
                fragmentTransaction.commit();
                fragmentTransaction=null;}
            }
        });
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Sent after the receiver is registered so the STATUS reply is not missed.
        sendBroadcast(new Intent(Actions.QUERY_STATUS));
        // The header background is a vector resource, so it is created through the compat loader.
        drawerBackground= android.support.graphics.drawable.VectorDrawableCompat.create(getResources(),R.drawable.drawer2, getTheme());
        navigationView.getHeaderView(0).setBackground(drawerBackground);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // The action view's class depends on the API level, so each branch casts to the matching
        // switch type. Turning the switch on starts the Flow service; turning it off does not stop
        // the service directly but broadcasts Actions.STOP.
        if(Build.VERSION.SDK_INT>=21){
            ((android.widget.Switch)menu.findItem(R.id.menu_sw).getActionView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        HomeActivity.this.startService(new Intent(HomeActivity.this, Flow.class));
                    }else{
                        Intent stopIntent=new Intent();
                        stopIntent.setAction(Actions.STOP);
                        HomeActivity.this.sendBroadcast(stopIntent);
                    }
                }
            });
            // Stored so STATUS broadcasts can update it, then set from the last known state.
            menuSwitch=(android.widget.Switch)menu.findItem(R.id.menu_sw).getActionView();
            menuSwitch.setChecked(running);}
        else{
            ((Switch)menu.findItem(R.id.menu_sw).getActionView()).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch aSwitch, boolean b) {
                    if(b){
                        HomeActivity.this.startService(new Intent(HomeActivity.this, Flow.class));
                    }else{
                        Intent stopIntent=new Intent();
                        stopIntent.setAction(Actions.STOP);
                        HomeActivity.this.sendBroadcast(stopIntent);
                    }
                }
            });
            compatSwitch=(Switch)menu.findItem(R.id.menu_sw).getActionView();
            compatSwitch.setChecked(running);}
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU key operation
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key toggles the drawer instead of opening the options menu;
            // returning false reports the key as not handled.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)){
                drawer.closeDrawer(Gravity.START);
            }
            else {
                drawer.openDrawer(Gravity.START);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_restart) {
            // A running service is stopped and restartPending is set; the STATUS receiver starts
            // it again once it reports not running. When the service is not running, a restart is
            // just a start.
            if(running) {
                stopService(new Intent(HomeActivity.this, Flow.class));restartPending=true;
            }else{
                startService(new Intent(HomeActivity.this,Flow.class));
            }
            return true;
        }
        else if(id==R.id.menu_sw){
            // The switch handles its own taps, so selecting its menu item does nothing more.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
