package app.theme.desert.race.sunshineyangyang;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import util.SettingsHelper;

/**
 * The weather settings, opened from the widget's weather area. Each change is written to the
 * system settings under the preference's key, where SettingsHelper reads it, and the widget is
 * redrawn; a changed location makes the widget reload the weather.
 */
public class ClockActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        findPreference(SettingsHelper.LOCATION).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.pref_key_temp_unit)).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Settings.System.putString(getContentResolver(), preference.getKey(), (String) newValue);
        WidgetUpdateService.refreshAll(this);
        return true;
    }
}
