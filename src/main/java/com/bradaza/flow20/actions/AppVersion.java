package com.bradaza.flow20.actions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this app's version code from the package manager.
 */
public class AppVersion {
    /** The version code of this app, or -1 if the package manager does not know it. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
