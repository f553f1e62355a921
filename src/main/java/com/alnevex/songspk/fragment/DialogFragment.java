/*
 * Shows five language check boxes from the dialog_category layout and stores their states on
 * request. onViewCreated binds the boxes, and setLang reads them into booleans in the default
 * shared preferences. setLang can therefore only be called after the view has been created, or the
 * fields are still null.
 */
package com.alnevex.songspk.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alnevex.songspk.R;

/**
 * Setup Language Dialog
 */
public class DialogFragment extends Fragment {

    /**
     * The numbering is shifted: langCheckBox0 is bound to R.id.rb1, and in general langCheckBoxN
     * is bound to rb(N+1).
     */
    CheckBox langCheckBox1, langCheckBox2, langCheckBox3, langCheckBox4, langCheckBox0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_category, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        langCheckBox0 = (CheckBox) view.findViewById(R.id.rb1);
        langCheckBox1 = (CheckBox) view.findViewById(R.id.rb2);
        langCheckBox2 = (CheckBox) view.findViewById(R.id.rb3);
        langCheckBox3 = (CheckBox) view.findViewById(R.id.rb4);
        langCheckBox4 = (CheckBox) view.findViewById(R.id.rb5);
    }

    // Save the selected languages in shared preference
    public void setLang() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Key lang_N takes the state of langCheckBoxN, and each put is committed by its own
        // asynchronous apply.
        sharedPreferences.edit().putBoolean("lang_0", langCheckBox0.isChecked()).apply();
        sharedPreferences.edit().putBoolean("lang_1", langCheckBox1.isChecked()).apply();
        sharedPreferences.edit().putBoolean("lang_2", langCheckBox2.isChecked()).apply();
        sharedPreferences.edit().putBoolean("lang_3", langCheckBox3.isChecked()).apply();
        sharedPreferences.edit().putBoolean("lang_4", langCheckBox4.isChecked()).apply();
    }
}
