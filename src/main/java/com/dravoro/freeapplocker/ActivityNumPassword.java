/*
 * Shows a numeric keypad screen that either checks an entered PIN against the stored one or sets a
 * new PIN in two steps. Intent extras read in init pick the mode. In check mode a TextWatcher
 * compares the input as it changes and opens MainActivity on a match. In set mode the Next button
 * first keeps the entry in tmpPassword, then requires the same entry again before saving it. The
 * counter field tracks the step, and performCancel, shared by the Cancel button and the back key,
 * walks it back; init must run before setListeners because the listeners use the views and flags
 * it fills.
 */
package com.dravoro.freeapplocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravoro.freeapplocker.CustomView.CustomButton;
import com.dravoro.freeapplocker.Utils.Constants;

public class ActivityNumPassword extends AppCompatActivity implements View.OnClickListener {

    private Button btnOne,btnTwo,btnThree,btnFour,btnFive,btnSix,btnSeven,btnEight,btnNine,btnZero,btnCancel,btnNext;
    private CustomButton cbtnClear,cbtnRemoveOne;
    private EditText txtPassword;
    private Context context;
    /**
     * First-step entry in set mode, held until the second entry is compared with it; reset to
     * empty when stepping back.
     */
    private String tmpPassword;
    private SharedPreferences sharedPreferences;
    /**
     * Set-mode step: 1 while entering the PIN, 2 while confirming it; onClick's Next branch only
     * raises it from 1 and performCancel only lowers it from 2.
     */
    private int counter;
    /**
     * Mode flags from the intent extras; fromSetting behaves like isToSetPassword except that a
     * successful save does not open MainActivity.
     */
    boolean isToCheckPassword,isToSetPassword,fromSetting;
    LinearLayout llOkCancelContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.lock_layout);
        init();
        setListeners();
    }

    private void setListeners() {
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
        btnCancel.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The digit buttons replace the whole text through setText, so count here is
                    // the full new length; e.g. with a stored 4-digit PIN the check runs on the
                    // fourth key press.
                    if(isToCheckPassword)
                    {
                        if (Constants.getPasswordLength(sharedPreferences) ==  count) {
                            if (Constants.isPassword(sharedPreferences, s.toString())) {
                                // The lock screen is finished so that going back from MainActivity
                                // does not return to it.
                                finish();
                                startActivity(new Intent(context, MainActivity.class));
                            } else {
                                Toast.makeText(context, "Wrong Password", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else
                    {
                        if(isToSetPassword || fromSetting) {
                            // Trimming calls setText again, which re-enters this method with count
                            // equal to NUMLOCK_LIMIT_MAX, so the cut happens once; e.g. with a
                            // limit of 6, a seventh digit gives count 7 and the text is cut back
                            // to its first six digits.
                            if (count > Constants.NUMLOCK_LIMIT_MAX) {
                                Toast.makeText(context,"Maximum 6 nums are allow",Toast.LENGTH_LONG).show();
                                txtPassword.setText(txtPassword.getText().toString().substring(0,Constants.NUMLOCK_LIMIT_MAX));
                                txtPassword.setSelection(txtPassword.getText().toString().length());
                            }
                        }
                    }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void init() {
        context=this;
        txtPassword=(EditText)findViewById(R.id.txtPassword);
        btnOne=(Button)findViewById(R.id.btnOne);
        btnTwo=(Button)findViewById(R.id.btnTwo);
        btnThree=(Button)findViewById(R.id.btnThree);
        btnFour=(Button)findViewById(R.id.btnFour);
        btnFive=(Button)findViewById(R.id.btnFive);
        btnSix=(Button)findViewById(R.id.btnSix);
        btnSeven=(Button)findViewById(R.id.btnSeven);
        btnEight=(Button)findViewById(R.id.btnEight);
        btnNine=(Button)findViewById(R.id.btnNine);
        btnZero=(Button)findViewById(R.id.btnZero);
        cbtnClear=(CustomButton)findViewById(R.id.btnRemoveAll);
        cbtnRemoveOne=(CustomButton)findViewById(R.id.btnRemoveOne);
        btnCancel=(Button) findViewById(R.id.btnCancel);
        btnNext=(Button)findViewById(R.id.btnNext);
        llOkCancelContainer=(LinearLayout)findViewById(R.id.llOkCanContainer);
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);

        // Set mode always starts at the first entry step.
        counter=1;
        isToCheckPassword=getIntent().getBooleanExtra("toCheckPassword",false);
        isToSetPassword=getIntent().getBooleanExtra("toSetPassword",false);
        fromSetting=getIntent().getBooleanExtra("fromSetting",false);

        // Check mode hides the Cancel/Next row because a match is detected while typing; with no
        // mode extra set, the row keeps its layout visibility.
        if(isToCheckPassword)
        {
            llOkCancelContainer.setVisibility(View.GONE);
        }
        else if(isToSetPassword || fromSetting)
        {
            llOkCancelContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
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
                // Appends the pressed button's label, so each digit key's text must be exactly its
                // digit.
                txtPassword.setText(txtPassword.getText().toString()+((Button)v).getText());
                // Moving the cursor to the end keeps later digits appearing after the existing
                // ones.
                txtPassword.setSelection(txtPassword.getText().toString().length());
                break;

            case R.id.btnRemoveAll:
                // Empty text is skipped so no needless text-change event fires.
                if(txtPassword.getText().toString().length()!=0){
                    txtPassword.setText("");
                    txtPassword.setSelection(txtPassword.getText().toString().length());
                }
                break;

            case R.id.btnRemoveOne:
                if(txtPassword.getText().toString().length()!=0){
                    // A single character is cleared directly; longer text drops its last
                    // character, e.g. "1234" becomes "123".
                    if(txtPassword.getText().toString().length()==1){
                        txtPassword.setText("");
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    }else{
                        txtPassword.setText(txtPassword.getText().toString().substring(0,txtPassword.getText().toString().length()-1));
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                    }
                }
                break;

            case R.id.btnCancel:
                performCancel();
                break;

            case R.id.btnNext:
                if(counter==1)
                {
                    // Both steps accept only lengths from NUMLOCK_LIMIT_MIN to NUMLOCK_LIMIT_MAX
                    // inclusive.
                    if(txtPassword.getText().toString().length()>=Constants.NUMLOCK_LIMIT_MIN && txtPassword.getText().toString().length()<=Constants.NUMLOCK_LIMIT_MAX)
                    {
                        counter++;
                        tmpPassword=txtPassword.getText().toString();
                        // Clearing the field and relabelling the buttons switches the screen to
                        // the confirmation step.
                        txtPassword.setText("");
                        txtPassword.setSelection(txtPassword.getText().toString().length());
                        btnCancel.setText("Previous");
                        btnNext.setText("Finish");
                    }
                    else
                    {
                        Toast.makeText(context,"Please set 4-6 num password",Toast.LENGTH_SHORT).show();
                    }
                }
                else if(counter==2)
                {
                    if(txtPassword.getText().toString().length()>=Constants.NUMLOCK_LIMIT_MIN && txtPassword.getText().toString().length()<=Constants.NUMLOCK_LIMIT_MAX)
                    {
                        String permenantPassword=txtPassword.getText().toString();
                        // The two entries must be equal as strings; on a mismatch the user stays
                        // on step 2 with the typed text still shown.
                        if(permenantPassword.equals(tmpPassword))
                        {
                            // Lock type "1" is what ActivitySelectionLock later parses to choose
                            // this screen; the PIN itself is saved only as the
                            // Constants.hashPassword result under "passwordKey".
                            sharedPreferences.edit().putString("lockType","1").commit();
                            sharedPreferences.edit().putString("passwordKey",Constants.hashPassword(permenantPassword)).commit();
                            finish();
                            // When opened from settings the user falls back to the settings screen
                            // instead of MainActivity.
                            if(!fromSetting)
                            {
                                startActivity(new Intent(context,MainActivity.class));
                            }
                        }
                        else
                        {
                            Toast.makeText(context,"Password doesn't match with previous password", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(context,"Please set 4-6 num password",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {

        // In set modes the back key acts like Cancel, so on step 2 it returns to step 1 instead of
        // leaving.
        if(isToSetPassword || fromSetting) {
            performCancel();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Step 1 closes the screen; step 2 returns to the first entry, clearing the field, restoring
     * the button labels and dropping the kept first entry.
     */
    private void performCancel() {
        if (counter == 1) {
            finish();
        } else if (counter == 2) {
            counter--;
            txtPassword.setText("");
            txtPassword.setSelection(txtPassword.getText().toString().length());
            btnCancel.setText("Cancel");
            btnNext.setText("Next");
            tmpPassword = "";
        } else {
            super.onBackPressed();
        }
    }
}
