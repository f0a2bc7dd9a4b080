/*
 * Hosts a preference fragment whose lock-type list switches between numeric and pattern locks by
 * opening the matching password screen instead of saving the choice itself. The activity stores
 * itself in the static context field before adding the fragment, and the fragment's listener uses
 * that field to build its intents. onResume then syncs the list from the saved lockType, so it
 * shows whatever the password screen committed.
 */
package com.dravoro.freeapplocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dravoro.freeapplocker.Entity.SettingParent;
import com.dravoro.freeapplocker.Utils.Constants;

public class ActivitySettings extends SettingParent {

   /**
    * Static so the nested static fragment can reach the activity; it holds the most recently
    * created ActivitySettings.
    */
   public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        getFragmentManager().beginTransaction().replace(android.R.id.content,new SettingsFrag()).commit();
    }


    public static class SettingsFrag extends PreferenceFragment {
        SharedPreferences sharedPreferences;
        ListPreference listPreferenceLockType;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_layout);
            init();
            setListeners();
        }

        private void init() {
            sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
            listPreferenceLockType=(ListPreference) findPreference(getString(R.string.locktype));
        }

        private void setListeners()
        {

         listPreferenceLockType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
             @Override
             public boolean onPreferenceChange(Preference preference, Object newValue) {

                  // List values are numeric strings, parsed here into codes compared with
                  // Constants.NUM_LOCK and Constants.PATTERN_LOCK.
                  int selectedLock=Integer.parseInt((String)newValue);
                  Log.e("selected",""+selectedLock);

                 if(selectedLock==Constants.NUM_LOCK)
                 {
                     Intent intent=new Intent(context,ActivityNumPassword.class);
                     intent.putExtra("fromSetting",true);
                     startActivity(intent);
                 }
                 else if(selectedLock==Constants.PATTERN_LOCK)
                 {
                     Intent intent=new Intent(context,ActivityPatternPassword.class);
                     intent.putExtra("fromSetting",true);
                     startActivity(intent);
                 }
                 // Returning false stops the list from saving the new value; the lock type changes
                 // only when the opened screen saves it.
                 return false;
             }
         });
        }

        @Override
        public void onResume() {
            super.onResume();

            Log.e("onresume","entered");
            // Runs on return from the password screen: a completed change shows the new type, a
            // cancelled one the old, and with nothing saved the list shows "1".
            listPreferenceLockType.setValue(sharedPreferences.getString("lockType","1"));
            Log.e("changed lock",sharedPreferences.getString("lockType","1"));
        }
    }
}
