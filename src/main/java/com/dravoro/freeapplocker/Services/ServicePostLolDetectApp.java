/*
 * Runs as a scheduled job that finds the app most recently brought to the foreground and, if its
 * package is in the user's selected set, covers the screen with a full-screen lock dialog.
 * onStartJob reads the selected set and asks getCurrentPackage for the foreground package. It then
 * calls init, which inflates the PIN or pattern layout for the saved lock type, and setListeners,
 * which wires that layout up. The keypad builds txtPassword through onClick, and the text watcher
 * or pattern listener checks the entry with Constants.isPassword, dismissing the dialog on a
 * match. lastPackageName persists across job runs on this instance, so an app already locked does
 * not raise a second dialog.
 */
package com.dravoro.freeapplocker.Services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.dravoro.freeapplocker.CustomView.CustomButton;
import com.dravoro.freeapplocker.R;
import com.dravoro.freeapplocker.Utils.Constants;

import java.util.HashSet;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ServicePostLolDetectApp extends JobService implements View.OnClickListener {
    /**
     * Root of the lock layout inflated by the latest init call; it becomes the dialog's content,
     * so each new dialog gets a freshly inflated view.
     */
    private View view;
    private int patternColor;

    private SharedPreferences sharedPreferences;
    /**
     * The only lock dialog; any one still showing is dismissed before this field is replaced, so
     * at most one is on screen.
     */
    private Dialog dialog;
    private EditText txtPassword;
    private PatternView patternView;

    private Button btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero;
    private CustomButton cbtnClear, cbtnRemoveOne;
    private LinearLayout llOkCancelContainer;

    private ActivityManager activityManager;
    private UsageStatsManager usageStatsManager;
    /**
     * Empty means no locked app is currently being handled; a non-empty value is the package whose
     * lock dialog was last raised.
     */
    private String lastPackageName = "";

    //service method ...........................................................................................................
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.e("service", "called");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields an empty set, so no app is locked.
        Set<String> selectedApps = sharedPreferences.getStringSet(Constants.PREF_KEY, new HashSet<String>());
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Without usage access the foreground app cannot be read, so the run only logs and ends.
        if (!new Constants(this).isUserStateEnabled()) {
            Log.e("usage state", "denied");
        } else {
            usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
            // Null when nothing moved to the foreground in the last two seconds; the run then
            // changes nothing, not even lastPackageName.
            String packageName = getCurrentPackage();
            if (packageName != null) {
                // The downloads app is shown through the documents UI
                if (packageName.equals(Constants.DOCUMENTSUI)) {
                    // The documents UI package is replaced by whichever downloads package the user
                    // selected, checking DOWNLOADS first; if neither is selected it stays as the
                    // documents UI package.
                    if (selectedApps.contains(Constants.DOWNLOADS)) {
                        packageName = Constants.DOWNLOADS;
                    } else if (selectedApps.contains(Constants.DOWNLOADSUI)) {
                        packageName = Constants.DOWNLOADSUI;
                    }
                }

                // If the same locked app is still in front on the next run, this check fails and
                // no second dialog is built.
                if (!packageName.equals(lastPackageName)) {
                    if (selectedApps.contains(packageName)) {
                        lastPackageName = packageName;

                        // init must run first because setListeners uses the view fields that init
                        // assigns.
                        init();
                        setListeners();

                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // The dialog is not cancelable, so only a correct entry or the Back
                        // handling below removes it.
                        dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                        dialog.setCancelable(false);
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                                Log.e("keycode", keyCode + "");
                                // Back arrives as both ACTION_DOWN and ACTION_UP; reacting only to
                                // ACTION_UP handles each press once.
                                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                    Log.e("Back Pressed", "true");
                                    // Sends the user to the home screen instead of letting Back
                                    // reveal the locked app.
                                    Intent packIntent = new Intent();
                                    packIntent.setAction(Intent.ACTION_MAIN);
                                    packIntent.addCategory(Intent.CATEGORY_HOME);
                                    packIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(packIntent);

                                    activityManager.killBackgroundProcesses(lastPackageName);

                                    // After 500 ms, lastPackageName is cleared so the same app is
                                    // locked again the next time it comes forward, and then the
                                    // dialog is removed.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastPackageName = "";
                                            dialog.dismiss();
                                        }
                                    }, 500);
                                    return true;
                                }
                                return false;
                            }
                        });

                        dialog.setContentView(view);
                        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                        // A system alert window type lets a dialog raised from a service, which
                        // has no activity window, show over other apps.
                        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        dialog.getWindow().setAttributes(layoutParams);
                        dialog.show();

                    } else {
                        // The foreground app is not locked, so the state is reset and any lock
                        // dialog is removed; returning to a locked app later raises a new one.
                        lastPackageName = "";
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
        // Returning false tells JobScheduler this run's work is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to reschedule a stopped run.
        return false;
    }


    // Package of the most recent app moved to the foreground within the last two seconds
    private String getCurrentPackage() {
        // Only the last two seconds are queried, and the loop keeps overwriting foreground.
        // Example: if A and then B move to the foreground in that window, B is returned.
        long end = System.currentTimeMillis();
        long begin = end - 2000;
        UsageEvents usageEvents = usageStatsManager.queryEvents(begin, end);
        // A single Event object is reused; getNextEvent fills it in place on each step.
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }


    private void init() {
        // The lock type is stored as a string and parsed here. A missing preference reads as 0,
        // which matches neither lock type, so neither branch runs.
        if (Integer.parseInt(sharedPreferences.getString(Constants.LOCK_TYPE_KEY, "0")) == Constants.NUM_LOCK) {
            view = LayoutInflater.from(this).inflate(R.layout.lock_layout, null);

            txtPassword = (EditText) view.findViewById(R.id.txtPassword);
            btnOne = (Button) view.findViewById(R.id.btnOne);
            btnTwo = (Button) view.findViewById(R.id.btnTwo);
            btnThree = (Button) view.findViewById(R.id.btnThree);
            btnFour = (Button) view.findViewById(R.id.btnFour);
            btnFive = (Button) view.findViewById(R.id.btnFive);
            btnSix = (Button) view.findViewById(R.id.btnSix);
            btnSeven = (Button) view.findViewById(R.id.btnSeven);
            btnEight = (Button) view.findViewById(R.id.btnEight);
            btnNine = (Button) view.findViewById(R.id.btnNine);
            btnZero = (Button) view.findViewById(R.id.btnZero);
            llOkCancelContainer = (LinearLayout) view.findViewById(R.id.llOkCanContainer);
            cbtnClear = (CustomButton) view.findViewById(R.id.btnRemoveAll);
            cbtnRemoveOne = (CustomButton) view.findViewById(R.id.btnRemoveOne);

            // The OK/Cancel row is hidden because the PIN is checked automatically once it reaches
            // the saved length.
            llOkCancelContainer.setVisibility(View.GONE);
        } else if (Integer.parseInt(sharedPreferences.getString(Constants.LOCK_TYPE_KEY, "0")) == Constants.PATTERN_LOCK) {
            view = LayoutInflater.from(this).inflate(R.layout.activity_pattern_password, null);
            patternView = (PatternView) view.findViewById(R.id.patternview);

            boolean isPatternTransparent = sharedPreferences.getBoolean(getString(R.string.patternInvisible), false);
            // With the invisible-pattern option on, the path and circles use a transparent colour,
            // so the pattern is drawn without being seen.
            patternColor = isPatternTransparent ? Color.TRANSPARENT : Color.parseColor(sharedPreferences.getString(getString(R.string.patternColor), "#000000"));

            patternView.setPathColor(patternColor);
            patternView.setCircleColor(patternColor);

            llOkCancelContainer = (LinearLayout) view.findViewById(R.id.llOkCanContainer);

            llOkCancelContainer.setVisibility(View.GONE);
        }

    }

    private void setListeners() {
        if (Integer.parseInt(sharedPreferences.getString(Constants.LOCK_TYPE_KEY, "0")) == Constants.NUM_LOCK) {
            btnOne.setOnClickListener(this);
            btnTwo.setOnClickListener(this);
            btnThree.setOnClickListener(this);
            btnFour.setOnClickListener(this);
            btnFive.setOnClickListener(this);
            btnSix.setOnClickListener(this);
            btnSeven.setOnClickListener(this);
            btnEight.setOnClickListener(this);
            btnNine.setOnClickListener(this);
            btnZero.setOnClickListener(this);

            cbtnRemoveOne.setOnClickListener(this);
            cbtnClear.setOnClickListener(this);

            txtPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // onClick always replaces the whole text through setText, so count equals the
                    // new full length. Example: with a saved length of 4, entering the fourth
                    // digit gives count 4 and triggers the check. A wrong entry only shows a toast
                    // and stays in the field.
                    if (Constants.getPasswordLength(sharedPreferences) == count) {
                        if (Constants.isPassword(sharedPreferences, charSequence.toString())) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            Toast.makeText(ServicePostLolDetectApp.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        } else if (Integer.parseInt(sharedPreferences.getString(Constants.LOCK_TYPE_KEY, "0")) == Constants.PATTERN_LOCK) {
            patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
                @Override
                public void onPatternDetected() {
                    // The drawn pattern's string is checked through the same isPassword helper as
                    // a PIN.
                    if (Constants.isPassword(sharedPreferences, patternView.getPatternString())) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    } else {
                        Toast.makeText(ServicePostLolDetectApp.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRemoveAll:
                // Clearing only when text exists avoids firing the text watcher for no change.
                if (txtPassword.getText().toString().length() != 0) {
                    txtPassword.setText("");
                    txtPassword.setSelection(txtPassword.getText().toString().length());
                }
                break;
            case R.id.btnRemoveOne:
                if (txtPassword.getText().toString().length() != 0) {
                    // Removes one character from the end, and the cursor is moved back to the end
                    // after each setText.
                    if (txtPassword.getText().toString().length() == 1) {
                        txtPassword.setText("");
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    } else {
                        txtPassword.setText(txtPassword.getText().toString().substring(0, txtPassword.getText().toString().length() - 1));
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    }
                }
                break;
            case R.id.btnOne:
            case R.id.btnTwo:
            case R.id.btnThree:
            case R.id.btnFour:
            case R.id.btnFive:
            case R.id.btnSix:
            case R.id.btnSeven:
            case R.id.btnEight:
            case R.id.btnNine:
            case R.id.btnZero:
                // Appends the pressed button's own label, so the digit comes from the layout
                // rather than from the button id.
                txtPassword.setText(txtPassword.getText().toString() + ((Button) view).getText());
                txtPassword.setSelection(txtPassword.getText().toString().length());
                break;
        }
    }
}
