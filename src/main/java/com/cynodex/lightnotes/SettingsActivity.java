/*
 * Builds the whole preference screen from R.xml.preferences, so the entries, their keys and their
 * defaults are set in that resource rather than in code.
 */
package com.cynodex.lightnotes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the keys that the editors read through PreferenceManager.getDefaultSharedPreferences, and
 * starts the export and the import of the notes.
 */
public class SettingsActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
