/*
 * Starts the app through the launch intent the package manager reports, under different permission
 * states. Granted usage access and overlay permission leave the app on the lock choice screen with
 * its ad banner, whose Proceed opens the chosen set screen. A refused permission request closes
 * the app. A saved lock type sends start-up straight to that lock's check screen. The grants are
 * set through shadows before each launch.
 */
package com.dravoro.freeapplocker;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a tap on its icon would: the manifest's launcher entry decides what opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launcher entry names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        // Logs which screen opened, which helps when an assertion about the type fails.
        System.out.println("Opened " + controller.get().getClass().getSimpleName());
        return controller.get();
    }

    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void startOpensTheChoiceScreenWithTheBanner() throws Exception {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        assertTrue(activity instanceof ActivitySelectionLock);
        assertTrue(((LinearLayout) activity.findViewById(R.id.llAdLayout)).getChildAt(0) instanceof AdView);
        // With both permissions already granted, start-up requests nothing and stays on the choice
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void proceedOpensTheChosenSetScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        Button proceed = activity.findViewById(R.id.btnProceed);
        // With no radio button chosen, Proceed starts nothing.
        proceed.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((RadioButton) activity.findViewById(R.id.rbPassword)).setChecked(true);
        proceed.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityNumPassword.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("toSetPassword", false));
    }

    @Test
    public void refusingEitherPermissionCloses() throws Exception {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        Activity activity = launch();
        // Usage access is asked for with a result; cancelling it shows the toast and finishes the
        // app.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Application need permission to be granted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Second launch: usage access granted but overlay permission refused, so the overlay
        // settings screen is asked for instead, and cancelling it also finishes the app.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(false);
        activity = launch();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedLockOpensItsCheckScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Lock type "2" is the pattern lock, so start-up hands off to its check screen and
        // finishes itself.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lockType", "2").commit();
        Activity activity = launch();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPatternPassword.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("toCheckPassword", false));
    }
}
