/*
 * After a boot broadcast, restarts the periodic runs of ServiceDetectApp. On API 24 and above it
 * uses a Handler loop that starts the service every SERVICE_INTERVAL. Below API 21 it uses a
 * repeating alarm built with the same request code and intent target as the adapter's, so the
 * adapter can cancel it. On API 21 to 23 neither branch runs.
 */
package com.dravoro.freeapplocker.Broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.dravoro.freeapplocker.Services.ServiceDetectApp;
import com.dravoro.freeapplocker.Utils.Constants;

public class BroadcastOnBootDetect extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // The runnable reposts itself to this Handler after each start, so the service
                // keeps being started every interval.
                final Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.startService(new Intent(context,ServiceDetectApp.class));
                        handler.postDelayed(this,Constants.SERVICE_INTERVAL);
                    }
                },Constants.SERVICE_INTERVAL);

            }
             else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent serviceIntent = new Intent(context, ServiceDetectApp.class);
                // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, so this alarm and
                // the adapter's share one identity.
                PendingIntent pendingIntent = PendingIntent.getService(context, Constants.SERVICE_CODE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + Constants.SERVICE_INTERVAL, Constants.SERVICE_INTERVAL, pendingIntent);
            }
       }
}
