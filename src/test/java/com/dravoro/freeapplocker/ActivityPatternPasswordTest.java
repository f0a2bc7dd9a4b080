/*
 * Drives ActivityPatternPassword through synthetic touch gestures on its PatternView. Setting a
 * pattern takes two matching drawings and then saves the lock type and key and opens MainActivity.
 * Checking compares each finished drawing with the saved key. draw is reused by the service tests
 * to draw on the lock dialog's pattern view.
 */
package com.dravoro.freeapplocker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;

import com.eftimoff.patternview.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityPatternPasswordTest {

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Activity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPatternPassword.class).putExtra(mode, true);
        return Robolectric.buildActivity(ActivityPatternPassword.class, intent).setup().get();
    }

    /** Draws with the finger through the given dots (0-8, row by row) and lifts it. */
    public static void draw(PatternView view, int... dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(touch(view, time, action, dots[i]));
        }
        // Lifting the finger over the last dot ends the drawing; every event shares one timestamp.
        view.dispatchTouchEvent(touch(view, time, MotionEvent.ACTION_UP, dots[dots.length - 1]));
    }

    private static MotionEvent touch(PatternView view, long time, int action, int dot) {
        // Each dot is the centre of its cell in a 3 by 3 grid: dot 5 has column 5 % 3 = 2 and row
        // 5 / 3 = 1, so x = 2.5 * width / 3 and y = 1.5 * height / 3.
        float x = (dot % 3 + 0.5f) * view.getWidth() / 3;
        float y = (dot / 3 + 0.5f) * view.getHeight() / 3;
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    @Test
    public void settingAPatternTakesItTwiceAndSavesIt() {
        Activity activity = open("toSetPassword");
        PatternView pattern = activity.findViewById(R.id.patternview);
        Button next = activity.findViewById(R.id.btnNext);
        // Two dots are below the three-dot minimum, so Next only warns.
        draw(pattern, 0, 1);
        next.performClick();
        assertEquals("Select At Least 3 dots", ShadowToast.getTextOfLatestToast());

        draw(pattern, 0, 1, 2, 5);
        next.performClick();
        // Cancel after an accepted first drawing returns to the first step, so the four-dot
        // pattern is forgotten and "0-4-8" starts over.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals("Next", next.getText().toString());
        draw(pattern, 0, 4, 8);
        next.performClick();

        // The same dots in reverse order do not match, so order counts.
        draw(pattern, 8, 4, 0);
        next.performClick();
        assertEquals("Password doesn't match with previous password", ShadowToast.getTextOfLatestToast());
        draw(pattern, 0, 4, 8);
        next.performClick();

        assertEquals("2", preferences.getString("lockType", null));
        // The saved key must not be the dots joined by dashes as drawn, yet a fresh check screen
        // must still accept the drawing.
        assertNotEquals("0-4-8", preferences.getString("passwordKey", null));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Activity check = open("toCheckPassword");
        draw((PatternView) check.findViewById(R.id.patternview), 0, 4, 8);
        assertTrue(check.isFinishing());
    }

    @Test
    public void unlockingTakesTheSavedPattern() {
        preferences.edit().putString("lockType", "2").putString("passwordKey", "2-4-6-7").commit();
        Activity activity = open("toCheckPassword");
        PatternView pattern = activity.findViewById(R.id.patternview);
        // The first three of the four saved dots are rejected as soon as the finger lifts.
        draw(pattern, 2, 4, 6);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        // A rejected drawing is cleared from the view, ready for the next try.
        assertTrue(pattern.getPattern().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        draw(pattern, 2, 4, 6, 7);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
