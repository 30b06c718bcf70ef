/*
 * Holds the label, package, activity, icon and blocked flag of one app as plain fields behind
 * getters and setters.
 */
package com.bradaza.flow20.ui;

import android.graphics.drawable.Drawable;

/** One launcher app in AppPicker's list. */
public class AppInfo {
    private String label;
    private String packageName;
    private String activityName;
    private Drawable icon;
    /**
     * False until set; AppAdapter shows it in the row's check box.
     */
    private boolean blocked;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
}
