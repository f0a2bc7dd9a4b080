/*
 * Runs ServiceDetectApp against fake usage events and checks the lock dialog it shows over a
 * locked app. Each test instance creates the service once and starts it repeatedly with increasing
 * start ids, each start being one watching round. lock, bringToFront, event and tap are shared
 * with the job service test. setUp saves a PIN lock of "1234" in hashed form.
 */
package com.dravoro.freeapplocker.Services;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dravoro.freeapplocker.R;
import com.dravoro.freeapplocker.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceDetectAppTest {

    static final String LOCKED = "com.example.bank";
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceController<ServiceDetectApp> service = Robolectric.buildService(ServiceDetectApp.class).create();
    private int startId;
    /**
     * Static, so timestamps keep increasing across tests run in the same JVM.
     */
    private static int events;

    /** Saves a lock and the locked apps: the bank and Downloads. */
    static void lock(String lockType, String passwordKey) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lockType", lockType).putString("passwordKey", passwordKey)
                .putStringSet("selectedAppsName", new HashSet<>(Arrays.asList(LOCKED, "com.android.providers.downloads")))
                .commit();
    }

    /**
     * A usage event puts the app in front; the watcher's next round sees it. The watcher reads the
     * wall clock, so each event is stamped just inside its two-second window, later than the one before.
     */
    static void bringToFront(String packageName) {
        event(packageName, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    static void event(String packageName, int eventType) {
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // With events at 3 the stamp is now minus 997 ms; each call adds 1 ms, so later events
        // always sort after earlier ones.
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1000 + ++events, eventType);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Dialog watch(String packageName) {
        bringToFront(packageName);
        service.startCommand(0, ++startId);
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog lock, int... buttons) {
        for (int button : buttons) {
            lock.findViewById(button).performClick();
        }
    }

    @Before
    public void setUp() {
        lock("1", Constants.hashPassword("1234"));
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilTheRightPin() {
        Dialog lock = watch(LOCKED);
        assertTrue(lock.isShowing());
        // Another app moving to the background does not drop the cover.
        event("com.example.notes", UsageEvents.Event.MOVE_TO_BACKGROUND);
        service.startCommand(0, ++startId);
        assertTrue(lock.isShowing());
        tap(lock, R.id.btnNine, R.id.btnNine, R.id.btnNine, R.id.btnNine);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        // RemoveAll clears the wrong "9999" before the right PIN dismisses the cover.
        tap(lock, R.id.btnRemoveAll, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour);
        assertFalse(lock.isShowing());

        // The next round with the same app in front returns the same dialog object and leaves it
        // hidden, so the just-unlocked app stays usable.
        assertEquals(lock, watch(LOCKED));
        assertFalse(lock.isShowing());
    }

    @Test
    public void backGoesHomeAndAnotherAppDropsTheLock() {
        Dialog lock = watch(LOCKED);
        // Back on the cover sends the user to the home screen; the cover is hidden within 700 ms.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(application).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(lock.isShowing());

        // The documents UI counts as locked although only the downloads provider is in the saved
        // set.
        lock = watch("com.android.documentsui");
        assertTrue(lock.isShowing());
        // A non-locked app in front hides the cover.
        watch("com.example.notes");
        assertFalse(lock.isShowing());
    }

    @Test
    public void withoutUsageAccessNothingIsShown() {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Without usage access no dialog is ever created.
        assertNull(watch(LOCKED));
    }
}
