package com.bradaza.flow20.services;

import android.app.admin.DeviceAdminReceiver;

/** Device admin receiver; its force-lock policy lets the lock screen action call lockNow. */
public class LockReceiver extends DeviceAdminReceiver {
}
