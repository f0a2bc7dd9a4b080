/*
 * Builds the list of launchable installed apps on a background thread while a progress dialog
 * blocks the screen, then hands the list to a listener. The saved "selectedAppsName" set is read
 * once in the constructor, and each app's selected flag is set from it. The caller should call
 * setCompleteListener before the task finishes. With no listener the result is simply dropped.
 */
package com.dravoro.freeapplocker.AsyncTask;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dravoro.freeapplocker.Entity.AppInfoPojo;
import com.dravoro.freeapplocker.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncInstalledApps extends AsyncTask<Void, Void, Void> {
    private Context context;
    private PackageManager packageManager;
    private List<AppInfoPojo> installedAppsList = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private Set<String> selectedAppsList;
    private OnComplete onComplete;
    private Dialog dialog;

    public AsyncInstalledApps(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read at construction, so a selection saved after the task is created is not reflected in
        // the flags.
        this.selectedAppsList = sharedPreferences.getStringSet("selectedAppsName", new HashSet<String>());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        installedAppsList.clear();
        // A non-cancelable dialog keeps the user from interacting until onPostExecute dismisses
        // it.
        dialog = new Dialog(context, R.style.TransparentTheme);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.item_progress_dialog_layout);
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        List<PackageInfo> packageInfo = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo info : packageInfo) {
            // Skips this app itself and any package without a launcher entry, such as services or
            // libraries, so only apps the user can open are listed.
            if (!info.packageName.equals(context.getPackageName())) {
                if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                    AppInfoPojo item = new AppInfoPojo(context, info);
                    // An app counts as selected when its package name appears in the saved set; an
                    // empty set leaves every app unselected.
                    item.setSelected(selectedAppsList.contains(info.packageName));
                    installedAppsList.add(item);
                }
            }
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Checks isShowing so a dialog that is already gone is not dismissed twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (onComplete != null) {
            onComplete.onCompleted(installedAppsList);
        }
    }


    public interface OnComplete {
        void onCompleted(List<AppInfoPojo> installedApps);
    }

    public void setCompleteListener(OnComplete complete) {
        onComplete = complete;
    }

}
