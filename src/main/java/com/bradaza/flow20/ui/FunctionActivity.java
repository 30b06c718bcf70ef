/*
 * Lets the user choose which action one gesture triggers, and saves that choice. onCreate reads
 * the required GESTURE extra and loads the gesture's stored action id from the "FlowOpinion"
 * preferences. It hands the gesture and id to three ActionListFragment tabs. A receiver for
 * ActionListFragment.FUNCTION_SET broadcasts keeps the latest "ID" extra in selectedId and reveals
 * the floating button. Pressing that button writes the id back under the same preference key and
 * closes the screen; the receiver is registered in onCreate and released in onDestroy.
 */
package com.bradaza.flow20.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;

import java.util.ArrayList;
import java.util.List;

public class FunctionActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Hidden until a selection broadcast arrives; its click handler persists selectedId.
     */
    private FloatingActionButton fab;
    private SharedPreferences prefs;
    /**
     * Gesture key from the launching intent, used both to pick the title and as the suffix of the
     * "Action_" preference key.
     */
    private String gesture;
    /**
     * Last id received through FUNCTION_SET; stays 0 until a broadcast arrives, and the button
     * that saves it is only shown once one does.
     */
    private int selectedId=0;
    /**
     * Action id stored for this gesture when the screen opened, or that gesture's default; every
     * tab receives it as "OriginalID".
     */
    private int originalId=0;
    private BroadcastReceiver receiver;


    /**
     * Keeps fragments and titles as parallel lists, so index i yields both the page and its tab
     * label. addFragment is the only way to add, which keeps both lists the same length, and the
     * order of its calls is the tab order.
     */
    static class FunctionPagerAdapter extends FragmentPagerAdapter {

        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FunctionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return titles.get(i);
        }
    }

    /**
     * Must run after gesture and originalId are set, because each tab's arguments copy them here.
     * The three tabs differ only in POSITION, 1 to 3, in the same order as they are added.
     */
    private void setupPager(ViewPager viewPager) {
        FunctionPagerAdapter adapter = new FunctionPagerAdapter(getSupportFragmentManager());

        ActionListFragment controlFragment=new ActionListFragment();
        Bundle args=new Bundle();
        args.putInt("POSITION", 1);
        args.putString("GESTURE",gesture);
        args.putInt("OriginalID",originalId);
        controlFragment.setArguments(args);
        ActionListFragment keyFragment=new ActionListFragment();
        Bundle keyArgs=new Bundle();
        keyArgs.putInt("POSITION", 2);
        keyArgs.putString("GESTURE",gesture);
        keyArgs.putInt("OriginalID",originalId);
        keyFragment.setArguments(keyArgs);
        ActionListFragment appFragment=new ActionListFragment();
        Bundle appArgs=new Bundle();
        appArgs.putInt("POSITION", 3);
        appArgs.putString("GESTURE",gesture);
        appArgs.putInt("OriginalID",originalId);
        appFragment.setArguments(appArgs);


        adapter.addFragment(controlFragment, "控制相关");
        adapter.addFragment(keyFragment, "按键模拟");
        adapter.addFragment(appFragment, "应用操作");

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(Build.VERSION.SDK_INT>=21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        IntentFilter filter=new IntentFilter();
        filter.addAction(ActionListFragment.FUNCTION_SET);
        prefs=getSharedPreferences("FlowOpinion", MODE_PRIVATE);
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(ActionListFragment.FUNCTION_SET)){
                    // Each new selection overwrites the previous one, so only the last choice is
                    // saved.
                    selectedId=intent.getIntExtra("ID", 0);
                    fab.show();
                }
            }
        };
        // Only broadcasts from senders holding Actions.PERMISSION reach this receiver.
        registerReceiver(receiver,filter, Actions.PERMISSION, null);
        // Read before setupPager because the tab arguments need it; a value other than the eight
        // gestures below keeps the default title and leaves originalId at 0.
        gesture=getIntent().getStringExtra("GESTURE");
        if(gesture.equals("CLICK")){
            setTitle(R.string.function_title_1);
            // Defaults apply only while nothing has been saved for the gesture; each gesture has
            // its own default, and DOUBLE, TRIPLE and LONG share -1.
            originalId=prefs.getInt("Action_CLICK", 5);
        }else if(gesture.equals("DOUBLE")){
            setTitle(R.string.function_title_2);
            originalId=prefs.getInt("Action_DOUBLE", -1);
        }else if(gesture.equals("TRIPLE")){
            setTitle(R.string.function_title_3);
            originalId=prefs.getInt("Action_TRIPLE", -1);
        }else if(gesture.equals("LONG")){
            setTitle(R.string.function_title_4);
            originalId=prefs.getInt("Action_LONG", -1);
        }else if(gesture.equals("UP")){
            setTitle(R.string.function_title_5);
            originalId=prefs.getInt("Action_UP", 3);
        }else if(gesture.equals("DOWN")){
            setTitle(R.string.function_title_6);
            originalId=prefs.getInt("Action_DOWN", 0);
        }else if(gesture.equals("LEFT")){
            setTitle(R.string.function_title_7);
            originalId=prefs.getInt("Action_LEFT", 1);
        }else if(gesture.equals("RIGHT")){
            setTitle(R.string.function_title_8);
            originalId=prefs.getInt("Action_RIGHT", 2);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
            // With three pages, a limit of 3 keeps every tab's fragment alive while switching, so
            // none is recreated and loses its state.
            viewPager.setOffscreenPageLimit(3);
        }
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // For example gesture "UP" writes the key "Action_UP", the same key read in onCreate.
            prefs.edit().putInt("Action_"+gesture,selectedId).apply();
                finish();
            }
        });
        fab.hide();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }
}
