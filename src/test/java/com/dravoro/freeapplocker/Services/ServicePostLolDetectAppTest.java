/*
 * Checks that ServicePostLolDetectApp, run as a job, covers a locked app with the pattern lock
 * when the saved lock type is "2". It reuses ServiceDetectAppTest's helpers to save the lock and
 * post usage events, and ActivityPatternPasswordTest's draw to unlock.
 */
package com.dravoro.freeapplocker.Services;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.os.Looper;
import android.view.View;

import com.dravoro.freeapplocker.ActivityPatternPasswordTest;
import com.dravoro.freeapplocker.R;
import com.dravoro.freeapplocker.Utils.Constants;
import com.eftimoff.patternview.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicePostLolDetectAppTest {

    @Test
    public void jobCoversLockedAppWithThePatternLock() {
        ServiceDetectAppTest.lock("2", Constants.hashPassword("0-4-8"));
        ServicePostLolDetectApp job = Robolectric.buildService(ServicePostLolDetectApp.class).create().get();
        ServiceDetectAppTest.bringToFront(ServiceDetectAppTest.LOCKED);
        // Each job round returns false; the lock dialog is already showing once the call returns.
        assertFalse(job.onStartJob(null));

        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        ServiceDetectAppTest.event("com.example.notes", UsageEvents.Event.MOVE_TO_BACKGROUND);
        job.onStartJob(null);
        assertTrue(lock.isShowing());
        // After pending main thread work runs, the OK/Cancel row is gone from the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, lock.findViewById(R.id.llOkCanContainer).getVisibility());
        PatternView pattern = lock.findViewById(R.id.patternview);
        // In the dialog a two-dot drawing is reported as a wrong password, not as too few dots.
        ActivityPatternPasswordTest.draw(pattern, 0, 4);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        ActivityPatternPasswordTest.draw(pattern, 0, 4, 8);
        assertFalse(lock.isShowing());
    }
}
