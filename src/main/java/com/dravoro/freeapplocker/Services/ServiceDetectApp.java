/*
 * Runs each time it is started. It works out which app is in the foreground and, if that package
 * is in the saved "selectedAppsName" set, covers the screen with a full-screen lock dialog. The
 * dialog shows a number pad or a pattern view, depending on the "lockType" preference.
 * lastPackageName records the app the dialog was last shown for, so repeated starts while that app
 * stays in front do not rebuild it. The field is cleared when an unlocked app comes to the front
 * or after the back key. The right code or pattern, checked through Constants, dismisses the
 * dialog. The back key goes to the home screen.
 */
package com.dravoro.freeapplocker.Services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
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

/**
 * Implements OnClickListener so the number pad buttons can all share the one onClick below.
 */
public class ServiceDetectApp extends Service implements View.OnClickListener {

    private SharedPreferences sharedPreferences;
    private ActivityManager activityManager;
    private Dialog dialog;
    private EditText txtPassword;
    private PatternView patternView;
    private Button btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero;
    private CustomButton cbtnRemoveOne, cbtnClear;
    private LinearLayout llOkCancelContainer;
    private View view;
    /**
     * Starts empty so the first locked app found always differs from it and shows the dialog.
     */
    private String lastPackageName = "";
    private int patternColor;
    private UsageStatsManager usageStatsManager;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> listOfApps = sharedPreferences.getStringSet("selectedAppsName", new HashSet<String>());
        String pack = null;
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // From API 21 on, the foreground app comes from usage events, which need usage access.
        // Without it, the method returns early and nothing is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Constants constants = new Constants(this);
            if (!constants.isUserStateEnabled()) {
                Log.e("usage state", "denied");
                return START_STICKY;
            }
            usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
            pack = getCurrentPackage();
        } else
            pack = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        if (pack != null) {
            // The system documents UI is mapped to whichever downloads provider package the user
            // locked, checked in the order shown, so locking that package also covers the
            // documents UI.
            if (pack.equals("com.android.documentsui")) {
                if (listOfApps.contains("com.android.providers.downloads"))
                    pack = "com.android.providers.downloads";
                else if (listOfApps.contains("com.android.providers.downloads.ui"))
                    pack = "com.android.providers.downloads.ui";
            }
            // A new dialog is built only when the foreground package changes. While the same
            // locked app stays in front, later runs leave it untouched.
            if (!pack.equals(lastPackageName)) {
                if (listOfApps.contains(pack)) {
                    lastPackageName = pack;
                    // init must run before setListeners, because setListeners uses the views that
                    // init inflates.
                    init();
                    setListeners();
                    // Any older lock dialog is closed before it is replaced, so two dialogs never
                    // stack.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    dialog = new Dialog(ServiceDetectApp.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                    dialog.setCancelable(false);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                            Log.e("keycode", "" + keyCode);
                            // Only ACTION_UP is handled, so one press does not run this twice for
                            // its down and up events.
                            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    Log.e("Back Pressed", "true");
                                    Intent packIntent = new Intent();
                                    packIntent.setAction(Intent.ACTION_MAIN);
                                    packIntent.addCategory(Intent.CATEGORY_HOME);
                                    packIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(packIntent);
                                    // Kills the locked app's background processes, then after 700
                                    // ms clears lastPackageName, so the app locks again the next
                                    // time it comes to the front, and closes the dialog.
                                    activityManager.killBackgroundProcesses(lastPackageName);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastPackageName = "";
                                            dialog.dismiss();
                                        }
                                    }, 700);
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    dialog.setContentView(view);
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    // TYPE_SYSTEM_ALERT lets a dialog owned by a service appear above other apps'
                    // windows.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    dialog.getWindow().setAttributes(layoutParams);
                    dialog.show();
                } else {
                    // A foreground app that is not locked resets the tracking, so returning to a
                    // locked app shows the dialog again.
                    lastPackageName = "";
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past 2000 ms. It returns
     * null when there is no such event, and onStartCommand then does nothing. It returns an empty
     * string below API 21.
     */
    private String getCurrentPackage() {
        String pack = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return pack;
        }
        long ts = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(ts - 2000, ts);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        // Events are read in order, so the last foreground event wins; for example, A then B in
        // the window gives B.
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                foreground = event.getPackageName();
        }
        return foreground;
    }

    /**
     * Initialization of layouts
     */
    private void init() {
        // "lockType" is stored as a string, defaulting to "0", and parsed here. The view is only
        // rebuilt when the value equals NUM_LOCK or PATTERN_LOCK.
        if (Integer.parseInt(sharedPreferences.getString("lockType", "0")) == Constants.NUM_LOCK) {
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
            llOkCancelContainer.setVisibility(View.GONE);


        } else if (Integer.parseInt(sharedPreferences.getString("lockType", "0")) == Constants.PATTERN_LOCK) {
            view = LayoutInflater.from(this).inflate(R.layout.activity_pattern_password, null);
            patternView = (PatternView) view.findViewById(R.id.patternview);
            boolean isPatternTransparent = sharedPreferences.getBoolean(getString(R.string.patternInvisible), false);
            // A hidden pattern draws in a transparent color; otherwise the saved hex color is
            // used, defaulting to "#000000".
            patternColor = isPatternTransparent ? Color.TRANSPARENT : Color.parseColor(sharedPreferences.getString(getString(R.string.patternColor), "#000000"));
            patternView.setPathColor(patternColor);
            patternView.setCircleColor(patternColor);
            llOkCancelContainer = (LinearLayout) view.findViewById(R.id.llOkCanContainer);
            llOkCancelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set Listener to the Buttons
     */
    private void setListeners() {
        if (Integer.parseInt(sharedPreferences.getString("lockType", "0")) == Constants.NUM_LOCK) {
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
            // Every change sets the whole text, so onTextChanged gets count equal to the new
            // length. For example, with a 4-digit code, typing "123" then "4" sets "1234", count
            // becomes 4, and the code is checked.
            txtPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (Constants.getPasswordLength(sharedPreferences) == count) {
                        if (Constants.isPassword(sharedPreferences, s.toString())) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            // Checked only at the full code length. A wrong code shows a toast but
                            // leaves the digits in place, so the user must clear them before
                            // trying again.
                            Toast.makeText(ServiceDetectApp.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (Integer.parseInt(sharedPreferences.getString("lockType", "0")) == Constants.PATTERN_LOCK) {
            patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
                @Override
                public void onPatternDetected() {
                    // Checked once a pattern is finished; the pattern's string form is compared
                    // with the same stored value as the number code.
                    if (Constants.isPassword(sharedPreferences, patternView.getPatternString())) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                    } else {
                        Toast.makeText(ServiceDetectApp.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
                // Appends the button's label to the text and moves the cursor to the end, which
                // fires the length check above.
                txtPassword.setText(txtPassword.getText().toString() + ((Button) v).getText());
                txtPassword.setSelection(txtPassword.getText().toString().length());
                break;
            case R.id.btnRemoveAll:
                if (txtPassword.getText().toString().length() != 0) {
                    txtPassword.setText("");
                    txtPassword.setSelection(txtPassword.getText().toString().length());
                }
                break;
            case R.id.btnRemoveOne:
                // Removes the last digit, for example "123" becomes "12". With one digit the text
                // becomes empty, and with none nothing happens.
                if (txtPassword.getText().toString().length() != 0) {
                    if (txtPassword.getText().toString().length() == 1) {
                        txtPassword.setText("");
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    } else {
                        txtPassword.setText(txtPassword.getText().toString().substring(0, txtPassword.getText().toString().length() - 1));
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    }
                }
                break;
        }
    }
}
