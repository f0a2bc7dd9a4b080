/*
 * Acts as the entry screen. It first has the user grant usage access and, from Android M on,
 * permission to draw over other apps. It then either forwards to the check screen for the stored
 * lock type or, if none is stored, lets the user pick a numeric or pattern lock. The permission
 * chain starts in onCreate and continues in onActivityResult, with each settings screen launched
 * under its own request code so the result handler knows which check to repeat, and
 * furthureProceed is the shared end of the chain.
 */
package com.dravoro.freeapplocker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dravoro.freeapplocker.Utils.Constants;

public class ActivitySelectionLock extends AppCompatActivity {

    RadioGroup radioGroup;
    Button btnProceed;
    Context context;
    LinearLayout llAdLayout;
    AdView adView;
    Constants constants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_lock);

        init();
        setListener();


        // Usage access is asked for first; the overlay check only runs once it is granted, either
        // here or after returning in onActivityResult.
        if(!constants.isUserStateEnabled())
        {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS),Constants.USAGE_STATE_REQUEST_CODE);
        }
        else
        {
            // Settings.canDrawOverlays exists only from API 23, so older devices go straight on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, Constants.OVERLAY_PERMISSION_REQUEST_CODE);
                }
                else
                {
                    furthureProceed();
                }

            }
            else
            {
                furthureProceed();
            }
        }
    }

    private void init() {
        context=this;
        // A Constants instance is built with the context because isUserStateEnabled is called on
        // this instance.
        constants=new Constants(context);
        llAdLayout=(LinearLayout)findViewById(R.id.llAdLayout);
        adView = new AdView(context);
        adView.setAdUnitId(getString(R.string.bannerid));
        adView.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        radioGroup=(RadioGroup)findViewById(R.id.rgSelection);
        btnProceed=(Button)findViewById(R.id.btnProceed);
        // Existing children are removed so the container holds only this one banner.
        llAdLayout.removeAllViews();
        llAdLayout.addView(adView);
    }

    private void setListener() {
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no radio button is checked the id is -1, no case matches and selectionIntent
                // stays null; the NullPointerException from putExtra is caught below, so the press
                // does nothing.
                Intent selectionIntent=null;
                switch (radioGroup.getCheckedRadioButtonId())
                {
                    case R.id.rbPattern:
                        selectionIntent=new Intent(context,ActivityPatternPassword.class);
                        Log.e("pattern","selected");
                        break;

                    case  R.id.rbPassword:
                        selectionIntent=new Intent(context,ActivityNumPassword.class);
                        Log.e("password","selected");
                        break;
                }

                 try {
                     // toSetPassword puts the chosen screen into two-step set mode, and this
                     // screen finishes once it is launched.
                     selectionIntent.putExtra("toSetPassword", true);
                     startActivity(selectionIntent);
                     finish();
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                 }

            }
        });

    }

    private void furthureProceed() {
        // A missing lockType reads as "0", meaning no lock is set, and the user stays here to
        // choose one; Integer.parseInt throws NumberFormatException if the stored text is not a
        // number.
        String lock=PreferenceManager.getDefaultSharedPreferences(context).getString("lockType","0");
        int lockType= Integer.parseInt(lock);
        if(lockType!=0)
        {
            // With a lock set, this screen closes and is replaced by the matching check screen; a
            // value matching neither constant closes it with nothing opened.
            finish();
            if(lockType==Constants.NUM_LOCK)
            {
                Intent intent=new Intent(context,ActivityNumPassword.class);
                intent.putExtra("toCheckPassword",true);
                startActivity(intent);
            }
            else if(lockType==Constants.PATTERN_LOCK)
            {
                Intent intent=new Intent(context,ActivityPatternPassword.class);
                intent.putExtra("toCheckPassword",true);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the usage-access settings, a refusal closes this screen with a message,
        // and a grant moves on to the same overlay check as onCreate.
        if(requestCode==Constants.USAGE_STATE_REQUEST_CODE) {
            if (!constants.isUserStateEnabled()) {
                Toast.makeText(context, "Application need permission to be granted", Toast.LENGTH_LONG).show();
                finish();
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, Constants.OVERLAY_PERMISSION_REQUEST_CODE);
                    } else {
                        furthureProceed();
                    }

                } else {
                    furthureProceed();
                }

            }
        }
        else if(requestCode==Constants.OVERLAY_PERMISSION_REQUEST_CODE)
        {
            // The overlay result only matters from Android M, matching the branch that launched
            // it.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {

                if(!Settings.canDrawOverlays(this)){
                    Toast.makeText(context, "Application need permission to be granted", Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    furthureProceed();
                }


            }
        }
    }
}
