/*
 * Drives a Quick Settings tile that starts and stops the Flow service and shows whether it is
 * running. While bound, or after being added, it listens for status broadcasts from senders
 * holding Actions.PERMISSION and asks for the current status. It sets the tile active or inactive
 * from each reply. Taps act on the running flag those replies keep.
 */
package com.bradaza.flow20.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.tasty.Flow;

/**
 * Controls the state of the add-on tile.
 */
public class FlowTile extends TileService {

    /**
     * This flag changes only when a status broadcast arrives, so a tap before the first reply
     * starts the service.
     */
    private boolean running = false;

    private BroadcastReceiver statusReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // The null check stops onBind and onTileAdded from registering twice. onUnbind clears the
        // field, so the next bind registers again.
        if (statusReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Actions.ACTION_FLOW_STATUS);
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Actions.ACTION_FLOW_STATUS)) {
                        // A missing extra counts as stopped.
                        running = intent.getBooleanExtra("RUNNING", false);
                        if (running) {
                            getQsTile().setState(Tile.STATE_ACTIVE);
                            getQsTile().updateTile();
                        } else {
                            getQsTile().setState(Tile.STATE_INACTIVE);
                            getQsTile().updateTile();
                        }
                    }
                }
            };
            registerReceiver(statusReceiver, filter, Actions.PERMISSION, null);
            // Asks for the current state right away, so the tile need not wait for the next
            // change.
            Intent statusUpdateIntent = new Intent(Actions.ACTION_REQUEST_STATUS);
            sendBroadcast(statusUpdateIntent);
        }
        return super.onBind(intent);
    }

    @Override
    public void onClick() {
        super.onClick();
        // Stopping sends a stop broadcast and also stops the service. Starting only starts the
        // service, and the tile turns active when a status broadcast says it is running.
        if (running) {
            Intent stopIntent = new Intent();
            stopIntent.setAction(Actions.ACTION_STOP_FLOW);
            sendBroadcast(stopIntent);
            Intent serviceIntent = new Intent(this, Flow.class);
            stopService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(this, Flow.class);
            startService(serviceIntent);
        }

    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        //listen for status updates and ask for the current state
        if (statusReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Actions.ACTION_FLOW_STATUS);
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Actions.ACTION_FLOW_STATUS)) {
                        running = intent.getBooleanExtra("RUNNING", false);
                        if (running) {
                            getQsTile().setState(Tile.STATE_ACTIVE);
                            getQsTile().updateTile();
                        } else {
                            getQsTile().setState(Tile.STATE_INACTIVE);
                            getQsTile().updateTile();
                        }
                    }
                }
            };
            registerReceiver(statusReceiver, filter, Actions.PERMISSION, null);
            Intent statusUpdateIntent = new Intent(Actions.ACTION_REQUEST_STATUS);
            sendBroadcast(statusUpdateIntent);
        }
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // Called when the user removes this tile from Quick Settings.
        Log.i("Tile", "onTileRemoved");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unregisters only when a receiver is held, since unregistering an unknown receiver
        // throws.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        return super.onUnbind(intent);
    }
}
