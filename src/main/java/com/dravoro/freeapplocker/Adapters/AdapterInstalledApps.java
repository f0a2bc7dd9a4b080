/*
 * Lists the launchable apps in a RecyclerView, each row with a switch that marks the app for
 * locking, and then persists the choice and schedules the foreground checks. Each switch flips the
 * selected flag on the shared AppInfoPojo objects, so the list holds the current choice until
 * saveChanges runs. saveChanges writes the selected package names under "selectedAppsName", which
 * ServiceDetectApp reads. It then starts periodic runs of a detection service. The scheduler it
 * uses depends on the API level: a JobScheduler job, a Handler loop, or a repeating alarm.
 */
package com.dravoro.freeapplocker.Adapters;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravoro.freeapplocker.Entity.AppInfoPojo;
import com.dravoro.freeapplocker.R;
import com.dravoro.freeapplocker.Services.ServiceDetectApp;
import com.dravoro.freeapplocker.Services.ServicePostLolDetectApp;
import com.dravoro.freeapplocker.Utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterInstalledApps extends RecyclerView.Adapter<AdapterInstalledApps.Holder> {
    private Context context;
    /**
     * The constructor copies references into this list, so the AppInfoPojo objects are shared with
     * the caller and any toggle changes them for the caller too.
     */
    private List<AppInfoPojo> installedAppsList = new ArrayList<>();
    private AlarmManager alarmManager;
    private Intent intent;
    /**
     * Bound to the Looper of the thread that builds the adapter; it drives the repeating runnable
     * used on API 24 and above.
     */
    private Handler handler=new Handler();
    /**
     * Held so that a new toggle can cancel the toast still showing for the previous one.
     */
    Toast toast;
    public AdapterInstalledApps(Context context, List<AppInfoPojo> installedAppsList) {
        this.context = context;
        this.installedAppsList.clear();
        this.installedAppsList.addAll(installedAppsList);
        alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same target class and request code as the boot receiver's alarm intent, so the
        // PendingIntent built from it in saveChanges matches and cancels that alarm too.
        intent=new Intent(context,ServiceDetectApp.class);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_appinfo_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AppInfoPojo appInfoPojo = installedAppsList.get(position);
        holder.imgAppIcon.setImageDrawable(appInfoPojo.getAppIcon());
        holder.txtAppName.setText(appInfoPojo.getAppName());
        // The listener is replaced on every bind, so a recycled row never writes into the
        // AppInfoPojo of an earlier position.
        holder.switchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user touch counts; the setChecked call below and recycling both change
                // the state with isPressed false, so they neither change the flag nor show a
                // toast.
                if (buttonView.isPressed()) {
                    appInfoPojo.setSelected(isChecked);
                    String status = isChecked ? appInfoPojo.getAppName() + " Locked" : appInfoPojo.getAppName() + " Unlocked";
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, status, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        // Set after the listener so the restored state passes through the isPressed guard and is
        // ignored.
        holder.switchToggle.setChecked(appInfoPojo.isSelected());
    }

    @Override
    public int getItemCount() {
        return installedAppsList.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView imgAppIcon;
        TextView txtAppName;
        Switch switchToggle;

        public Holder(View itemView) {
            super(itemView);
            imgAppIcon = (ImageView) itemView.findViewById(R.id.imgAppIcon);
            txtAppName = (TextView) itemView.findViewById(R.id.txtAppName);
            switchToggle = (Switch) itemView.findViewById(R.id.switchToggle);
        }
    }

    /**
     * Collects the package name of every selected app, for example two switched-on rows give a set
     * of two names. An empty selection saves an empty set.
     */
    public void saveChanges() {
        Set<String> selectedAppsToLock = new HashSet<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (AppInfoPojo appInfoPojo : installedAppsList) {
            if (appInfoPojo.isSelected()) {
                selectedAppsToLock.add(appInfoPojo.getPackageName());
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("selectedAppsName", selectedAppsToLock);
        // commit writes synchronously, so the set is on disk before any detection run scheduled
        // below reads it.
        editor.commit();
        Log.e("selectedApps", selectedAppsToLock.toString());

        PendingIntent pendingIntent=PendingIntent.getService(context,Constants.SERVICE_CODE,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Clears any earlier repeating alarm first, so that saving again does not stack a second
        // alarm on top of the new schedule.
        alarmManager.cancel(pendingIntent);
        Log.e("version",""+ Build.VERSION.SDK_INT);
        // API 21 to 23 use a persisted periodic job, API 24 and above use the Handler loop, and
        // API levels below 21 use a repeating alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder jobInfo = new JobInfo.Builder(Constants.SERVICE_CODE, new ComponentName(context.getPackageName(), ServicePostLolDetectApp.class.getName()));
            jobInfo.setPeriodic(Constants.SERVICE_INTERVAL);
            jobInfo.setPersisted(true);
            int resultCode = jobScheduler.schedule(jobInfo.build());
            // schedule returns 0 on failure and 1 on success, so any non-positive value is logged
            // as a failure.
            if (resultCode <= 0)
                Log.e("job scheduler", "failed");
            else
                Log.e("job scheduler", "succeed");
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            // Removing the pending runnable first keeps repeated saves from running several loops
            // in parallel.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable,Constants.SERVICE_INTERVAL);
        }
        else {
            // ELAPSED_REALTIME does not wake the device, so alarms that fall due while it sleeps
            // are delivered on the next wake.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + Constants.SERVICE_INTERVAL, Constants.SERVICE_INTERVAL, pendingIntent);
        }
    }
    /**
     * Starts the detection service and reposts itself with the same delay, giving an endless loop
     * until removeCallbacks is called.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            context.startService(new Intent(context,ServiceDetectApp.class));
            handler.postDelayed(this,Constants.SERVICE_INTERVAL);
        }
    };


}
