package util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.survivingwithandroid.weather.lib.WeatherClient;

/**
 * Reads the weather settings from the system settings, where ClockActivity writes them under the
 * keys of its preferences.
 */
public class SettingsHelper {

    public static final String LOCATION = "pref_key_location";
    public static final String TEMP_UNIT = "pref_key_temp_unit";

    /**
     * The stored weather location, or null when none is set.
     */
    public static String getLocation(ContentResolver resolver) {
        return Settings.System.getString(resolver, LOCATION);
    }

    /**
     * "C" or "F"; "F" when no unit is set.
     */
    public static String getTempUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, TEMP_UNIT);
        return unit == null ? "F" : unit;
    }

    /**
     * The weather is loaded in imperial units, so only Celsius needs converting.
     */
    public static int convertTemperature(int fahrenheit, boolean toCelsius) {
        return toCelsius ? Math.round((fahrenheit - 32) * 5 / 9f) : fahrenheit;
    }

    /**
     * The best enabled location provider for the weather library's default criteria, or null when
     * none is enabled.
     */
    public static String getDeviceLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getBestProvider(WeatherClient.createDefaultCriteria(), true);
    }
}
