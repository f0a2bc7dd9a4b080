/*
 * Checks the settings screen's preferences and their effect on the pattern screen. The lock type
 * list shows the saved value, opens the pattern screen in its settings mode when the pattern
 * choice is made, and follows an outside change after resume. The colour and invisibility settings
 * are verified by rendering the pattern screen to a bitmap with native graphics and reading one
 * pixel. A restore with the static ActivitySettings.context cleared must not throw.
 */
package com.dravoro.freeapplocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.eftimoff.patternview.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySettingsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** The colour of the pattern screen's top left dot, as it is drawn. */
    private static int dotColour() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPatternPassword.class).putExtra("toCheckPassword", true);
        Activity activity = Robolectric.buildActivity(ActivityPatternPassword.class, intent).setup().get();
        PatternView pattern = activity.findViewById(R.id.patternview);
        Bitmap bitmap = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(bitmap));
        // A tenth of nothing is guessed here: width / 6 and height / 6 is the centre of the top
        // left cell of a 3 by 3 grid, where dot 0 is drawn.
        return bitmap.getPixel(pattern.getWidth() / 6, pattern.getHeight() / 6);
    }

    @Test
    public void changesLockTypeAndPatternLook() {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("lockType", "1").commit();
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        PreferenceFragment settings = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference lockType = (ListPreference) settings.findPreference(application.getString(R.string.locktype));
        assertEquals("1", lockType.getValue());

        ListView rows = settings.getView().findViewById(android.R.id.list);
        // Row 0 is taken to be the lock type preference; tapping it opens its choice dialog.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog finish showing before its item is clicked, and again lets the
        // preference change and the activity start it causes run.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the lock type choices leads to the pattern screen, started with the
        // fromSetting extra.
        shadowOf(choice).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(ActivityPatternPassword.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromSetting", false));
        // A value written to preferences while paused must show in the list preference after
        // resume.
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("lockType", "2").commit();
        controller.resume();
        assertEquals("2", lockType.getValue());

        ((ListPreference) settings.findPreference(application.getString(R.string.patternColor))).setValue("#D32F2F");
        // Each dotColour call opens a new pattern screen, so it reflects the setting just made.
        assertEquals(Color.parseColor("#D32F2F"), dotColour());
        ((CheckBoxPreference) settings.findPreference(application.getString(R.string.patternInvisible))).setChecked(true);
        assertEquals(Color.TRANSPARENT, dotColour());

        // Restored in a new process, where the screen's static context is not set yet
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Passes if restoring from the saved state with the static context cleared does not throw;
        // nothing is asserted.
        ActivitySettings.context = null;
        Robolectric.buildActivity(ActivitySettings.class).setup(saved);
    }
}
