/*
 * Shows a pattern-grid lock screen that either checks a drawn pattern against the stored password
 * or records a new one in two steps. init reads the mode extras and the pattern color preferences.
 * In check mode the PatternView listener validates each finished pattern. In set mode the Next
 * button keeps the first pattern in tmpPassword and requires the same pattern on the second step
 * before saving it, while counter holds the step and performCancel, used by Cancel and the back
 * key, moves it back.
 */
package com.dravoro.freeapplocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravoro.freeapplocker.Utils.Constants;
import com.eftimoff.patternview.PatternView;

public class ActivityPatternPassword extends AppCompatActivity implements View.OnClickListener{

    PatternView patternView;
    Context context;
    /**
     * patterColor starts as black, but init always overwrites it from the preferences.
     */
    int counter,patterColor=Color.BLACK;
    String tmpPassword;
    SharedPreferences sharedPreferences;
    Button btnCancel,btnNext;
    boolean isToCheckPassword,isToSetPassword,fromSetting,isPatternTransparent;
    LinearLayout llOkCancelContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pattern_password);
        init();
        setListeners();
    }

    private void init() {
        context=this;
        patternView=(PatternView)findViewById(R.id.patternview);
        llOkCancelContainer=(LinearLayout)findViewById(R.id.llOkCanContainer);
        btnCancel=(Button)findViewById(R.id.btnCancel);
        btnNext=(Button)findViewById(R.id.btnNext);

        isToSetPassword=getIntent().getBooleanExtra("toSetPassword",false);
        isToCheckPassword=getIntent().getBooleanExtra("toCheckPassword",false);
        fromSetting=getIntent().getBooleanExtra("fromSetting",false);
        counter=1;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);

        // When this preference is on, the pattern is drawn in a transparent color, hiding the dots
        // and path while still taking input.
        isPatternTransparent=sharedPreferences.getBoolean(getString(R.string.patternInvisible),false);


        if(isToCheckPassword)
        {
            llOkCancelContainer.setVisibility(View.GONE);
        }
        else
        {
            // Any mode other than check shows the Cancel/Next row, including when no extra is set.
            llOkCancelContainer.setVisibility(View.VISIBLE);
        }

        // The stored color string goes through Color.parseColor, which throws
        // IllegalArgumentException for text it cannot parse; a missing preference falls back to
        // black.
        patterColor=isPatternTransparent ? Color.TRANSPARENT : Color.parseColor(sharedPreferences.getString(getString(R.string.patternColor),"#000000"));

        patternView.setPathColor(patterColor);
        patternView.setCircleColor(patterColor);

    }

    private void setListeners() {
        btnNext.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // Only check mode reacts to a finished pattern; in set modes the drawing stays on
                // screen until Next reads it.
                if(isToCheckPassword) {
                    if (Constants.isPassword(sharedPreferences, patternView.getPatternString())) {
                        finish();
                        startActivity(new Intent(context, MainActivity.class));
                    } else {
                        Toast.makeText(context, "Wrong Password", Toast.LENGTH_SHORT).show();
                        // Clearing the grid lets the user redraw right after a wrong attempt.
                        patternView.clearPattern();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.btnCancel:
                performCancel();
                break;

            case R.id.btnNext:
                if(counter==1)
                {
                    // Both steps need at least PATTERNLOCK_LIMIT_MIN dots; the pattern is compared
                    // and saved in its getPatternString form.
                    if(patternView.getPattern().size()>=Constants.PATTERNLOCK_LIMIT_MIN) {
                        counter++;
                        tmpPassword = patternView.getPatternString();
                        patternView.clearPattern();
                        btnCancel.setText("Previous");
                        btnNext.setText("Finish");
                    }
                    else
                    {
                        Toast.makeText(context,"Select At Least 3 dots",Toast.LENGTH_LONG).show();
                    }
                }
                else if(counter==2)
                {
                    if(patternView.getPattern().size()>=Constants.PATTERNLOCK_LIMIT_MIN)
                    {
                        String parmentPassword=patternView.getPatternString();
                        if(parmentPassword.equals(tmpPassword)) {
                            // Lock type "2" marks the pattern lock for ActivitySelectionLock, and
                            // only the hash goes under "passwordKey", the same key the numeric
                            // screen writes, so setting one lock replaces the other.
                            sharedPreferences.edit().putString("lockType", "2").commit();
                            sharedPreferences.edit().putString("passwordKey", Constants.hashPassword(parmentPassword)).commit();
                            finish();
                            if(!fromSetting) {
                                startActivity(new Intent(context, MainActivity.class));
                            }
                        }
                        else
                        {
                            Toast.makeText(context,"Password doesn't match with previous password",Toast.LENGTH_SHORT).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(context,"Select At Least 3 dots",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In set modes the back key acts like Cancel, so step 2 returns to step 1.
        if(isToSetPassword || fromSetting) {
            performCancel();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Step 1 closes the screen; step 2 returns to the first drawing, clearing the grid and
     * dropping the kept first pattern.
     */
    private void performCancel() {
        if(counter==1)
        {
            finish();
        }
        else if(counter==2)
        {
            counter--;
            btnCancel.setText("Cancel");
            btnNext.setText("Next");
            tmpPassword="";
            patternView.clearPattern();
        }
    }
}
