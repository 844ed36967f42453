/*
 * Shows the preference screen from the setting XML resource; its values go to the default shared
 * preferences that Menu and CarActivity read.
 */
package com.ellaro.cars;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
