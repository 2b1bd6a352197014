package com.nordedor.vivattv;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Settings screen. It keeps its values in the package's "_preferences" file, where the other
 * screens read them.
 */
public class PrefFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
