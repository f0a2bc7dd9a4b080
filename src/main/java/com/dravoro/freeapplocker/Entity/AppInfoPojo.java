/*
 * Holds one installed package together with its label and icon, loaded eagerly from the
 * PackageManager at construction, plus a selected flag that the list switches toggle. Because the
 * loading happens in the constructor, objects are built on AsyncInstalledApps' background thread.
 */
package com.dravoro.freeapplocker.Entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfoPojo {
    private PackageInfo packageInfo;
    private Drawable appIcon;
    private String appName;
    private PackageManager packageManager;
    private Context context;
    private boolean isSelected=false;
    public AppInfoPojo(Context context,PackageInfo packageInfo) {
        this.context=context;
        this.packageInfo=packageInfo;
        this.packageManager=context.getPackageManager();
        // If the icon lookup throws NameNotFoundException, the stack trace is printed and appIcon
        // stays null.
        setAppIcon();
        setAppName();
    }
    /**
     * Set the App Name
     * */
    private void setAppName(){
        appName=packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
    }
    /**
     * Set the App Icon
     * */
    private void setAppIcon(){
        try {
            appIcon=packageManager.getApplicationIcon(packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Drawable getAppIcon(){
        return appIcon;
    }
    public String getAppName(){
        return appName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * The key stored in the saved "selectedAppsName" set and matched against the foreground
     * package.
     */
    public String getPackageName() {
        return packageInfo.packageName;
    }
}
