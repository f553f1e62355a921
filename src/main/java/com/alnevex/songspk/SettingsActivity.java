/*
 * Hosts the preferences screen: the activity has no layout of its own and puts SettingsFragment in
 * its content view, which loads the preference tree from resources, fills a default download
 * folder and opens the about dialog on a tap.
 */
package com.alnevex.songspk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Languages shown in the album tabs, the download folder, and the about page.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            EditTextPreference path = (EditTextPreference) findPreference("path");
            // The folder PlayMusic saves to while "path" is unset.
            if (path.getText() == null) {
                // setText also saves the value, so the default is written only while nothing is
                // stored and a folder the user chose is kept.
                path.setText(Environment.getExternalStorageDirectory() + "/XTunes/");
            }
            findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setView(new MyAboutPage(getActivity()).addFacebook("Songs PK").create())
                            .show();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
