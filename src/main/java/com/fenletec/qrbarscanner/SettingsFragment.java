/*
 * Shows the preference screen and sets the host activity's action bar title and up arrow.
 */
package com.fenletec.qrbarscanner;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        // The host must be an AppCompatActivity with a support action bar.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.settings_fragment_label);
        ab.setDisplayHomeAsUpEnabled(true);
    }
}
