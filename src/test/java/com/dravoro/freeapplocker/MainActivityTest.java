/*
 * Installs fake apps into Robolectric's package manager and checks MainActivity's list of apps.
 * Only apps with a launcher entry are listed, each with its own icon and a switch reflecting the
 * saved locked set. Toggling switches toasts the change. Pausing saves the new set and starts
 * ServiceDetectApp. The menu opens the settings screen.
 */
package com.dravoro.freeapplocker;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dravoro.freeapplocker.Services.ServiceDetectApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(application.getPackageManager()).installPackage(info);
        // The icon's colour is the label's hash code, so each row's icon can be matched to its
        // label.
        shadowOf(application.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(label.hashCode()));
        // Only launchable apps get a MAIN/LAUNCHER filter; "Hidden" has none and must not be
        // listed.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void listsLaunchableAppsAndLocksTheSwitchedOnOnes() throws Exception {
        install("com.example.mail", "Mail", true);
        install("com.example.photos", "Photos", true);
        install("com.example.hidden", "Hidden", false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        preferences.edit().putStringSet("selectedAppsName", Collections.singleton("com.example.photos")).commit();
        // Background work of AsyncTasks runs on the calling thread, so the app list loads
        // synchronously; idling then delivers the result to the activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.rvInstalledApps);
        Map<String, Switch> switches = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txtAppName)).getText().toString();
            assertEquals(name.hashCode(), ((ColorDrawable) ((ImageView) row.findViewById(R.id.imgAppIcon)).getDrawable()).getColor());
            switches.put(name, (Switch) row.findViewById(R.id.switchToggle));
        }
        assertEquals(new HashSet<>(Arrays.asList("Mail", "Photos")), switches.keySet());
        assertTrue(switches.get("Photos").isChecked());
        assertFalse(switches.get("Mail").isChecked());

        // Each switch is marked pressed before the click, as a real touch would leave it.
        switches.get("Mail").setPressed(true);
        switches.get("Mail").performClick();
        assertEquals("Mail Locked", ShadowToast.getTextOfLatestToast());
        switches.get("Photos").setPressed(true);
        switches.get("Photos").performClick();
        assertEquals("Photos Unlocked", ShadowToast.getTextOfLatestToast());

        // Pausing saves the toggles: Mail is now locked and Photos unlocked, so only Mail's
        // package remains in the set.
        controller.pause();
        assertEquals(Collections.singleton("com.example.mail"), preferences.getStringSet("selectedAppsName", null));
        // The service start comes after posted work up to 100 ms is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ServiceDetectApp.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        controller.resume();
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        assertEquals(ActivitySettings.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
