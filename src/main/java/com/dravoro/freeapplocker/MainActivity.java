/*
 * Lists the installed apps and lets the menu open the settings screen. The list's adapter is built
 * only when AsyncInstalledApps calls back with the loaded apps, so the adapter field stays null
 * until then. onPause saves the rows' changes through that adapter. The context field is set first
 * in init because the loader, the callback and the menu handler all use it.
 */
package com.dravoro.freeapplocker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.dravoro.freeapplocker.Adapters.AdapterInstalledApps;
import com.dravoro.freeapplocker.AsyncTask.AsyncInstalledApps;
import com.dravoro.freeapplocker.Entity.AppInfoPojo;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    RecyclerView rvInstalledApps;
    AdapterInstalledApps adapterInstalledApps;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        context = this;
        rvInstalledApps = (RecyclerView) findViewById(R.id.rvInstalledApps);
        rvInstalledApps.setLayoutManager(new LinearLayoutManager(context));

        // The loader gets the activity's context, and its listener fills the list on completion,
        // creating a new adapter each time it fires.
        AsyncInstalledApps asyncInstalledApps = new AsyncInstalledApps(context);
        asyncInstalledApps.setCompleteListener(new AsyncInstalledApps.OnComplete() {
            @Override
            public void onCompleted(List<AppInfoPojo> installedApps) {
                adapterInstalledApps = new AdapterInstalledApps(context, installedApps);
                rvInstalledApps.setAdapter(adapterInstalledApps);
            }
        });
        asyncInstalledApps.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the screen is paused before loading completes there is no adapter and nothing to
        // save, so the null check skips the save.
        if (adapterInstalledApps != null) {
            adapterInstalledApps.saveChanges();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(context, ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
