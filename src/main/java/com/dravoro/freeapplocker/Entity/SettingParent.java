package com.dravoro.freeapplocker.Entity;

import android.support.v7.app.AppCompatActivity;

/**
 * Parent of the settings screen: an activity whose content is the PreferenceFragment that
 * ActivitySettings puts into android.R.id.content.
 */
public class SettingParent extends AppCompatActivity {
}
