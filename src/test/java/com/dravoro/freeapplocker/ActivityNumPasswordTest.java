/*
 * Drives ActivityNumPassword through its keypad under Robolectric. It covers the set mode, where a
 * PIN must be entered twice and matching entries are saved, and the check mode, where the saved
 * PIN finishes the screen and opens MainActivity. The mode is the boolean extra whose name is
 * passed to open. Tests share the app's default preferences, so what one step saves, the next
 * screen opened reads.
 */
package com.dravoro.freeapplocker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityNumPasswordTest {

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Activity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNumPassword.class).putExtra(mode, true);
        return Robolectric.buildActivity(ActivityNumPassword.class, intent).setup().get();
    }

    /** Taps the keypad: a digit, or C for clear all and R for remove one. */
    static void type(Activity activity, String keys) {
        int[] digits = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
                R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        for (char key : keys.toCharArray()) {
            // Any other digit character maps by its distance from '0', e.g. '7' to index 7; a
            // letter other than C or R falls outside the array and throws.
            int id = key == 'C' ? R.id.btnRemoveAll : key == 'R' ? R.id.btnRemoveOne : digits[key - '0'];
            activity.findViewById(id).performClick();
        }
    }

    private static String text(Activity activity) {
        return ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString();
    }

    @Test
    public void settingAPinTakesItTwiceAndSavesIt() {
        Activity activity = open("toSetPassword");
        Button next = activity.findViewById(R.id.btnNext);
        type(activity, "1234567");
        // The field holds at most six digits, so the seventh tap is dropped.
        assertEquals("123456", text(activity));
        // Three removals leave "123", which is too short, so Next only warns.
        type(activity, "RRR");
        next.performClick();
        assertEquals("Please set 4-6 num password", ShadowToast.getTextOfLatestToast());

        type(activity, "4");
        next.performClick();
        // Adding "4" gives a valid "1234", and Next moves to the confirming step, whose button
        // reads Finish; Back returns to the first step.
        assertEquals("Finish", next.getText().toString());
        activity.onBackPressed();
        assertEquals("Next", next.getText().toString());
        type(activity, "1234");
        next.performClick();

        type(activity, "1235");
        next.performClick();
        assertEquals("Password doesn't match with previous password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The mismatched "1235" is left in the field, so removing one digit and typing 4 turns it
        // into the matching "1234".
        type(activity, "R4");
        next.performClick();

        assertEquals("1", preferences.getString("lockType", null));
        // The saved key must differ from the digits as typed, yet a fresh check screen must still
        // accept them.
        assertNotEquals("1234", preferences.getString("passwordKey", null));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Activity check = open("toCheckPassword");
        type(check, "1234");
        assertTrue(check.isFinishing());
    }

    @Test
    public void unlockingTakesTheSavedPin() {
        preferences.edit().putString("lockType", "1").putString("passwordKey", "1234").commit();
        Activity activity = open("toCheckPassword");
        // C drops "12", so only "9999" is checked; four digits are enough to trigger the check
        // without any button.
        type(activity, "12C9999");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // C first so no leftover digits come before the saved PIN.
        type(activity, "C1234");
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
