package app.theme.weather.pref;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import app.theme.desert.race.sunshineyangyang.R;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

import util.WeatherManager;

/**
 * The weather location. The typed city name is looked up, and the first match is stored as
 * "id|name, country": the id is what the weather requests take, the name is shown as the summary.
 * An empty name clears the location, so the device location is used again.
 */
public class WeatherLocationPreference extends EditTextPreference implements WeatherClient.CityEventListener {

    private String searched;

    public WeatherLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The city id of a stored location; "" when none is stored.
     */
    public static String getLocationQuery(String stored) {
        return TextUtils.isEmpty(stored) ? "" : stored.split("\\|")[0];
    }

    @Override
    public CharSequence getSummary() {
        String stored = getText();
        return TextUtils.isEmpty(stored) ? super.getSummary() : stored.substring(stored.indexOf('|') + 1);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        searched = getEditText().getText().toString().trim();
        if (positiveResult && searched.isEmpty()) {
            store("");
        } else if (positiveResult && WeatherManager.getInstance(getContext()).getClient() == null) {
            onConnectionError(null);
        } else if (positiveResult) {
            WeatherManager.getInstance(getContext()).getClient().searchCity(searched, this);
        }
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities.isEmpty()) {
            onConnectionError(null);
        } else {
            City city = cities.get(0);
            store(city.getId() + "|" + city.getName() + ", " + city.getCountry());
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        onConnectionError(e);
    }

    /**
     * Nothing found: the stored location stays, and the user is told.
     */
    @Override
    public void onConnectionError(Throwable t) {
        Toast.makeText(getContext(), getContext().getString(R.string.weather_location_not_found, searched), Toast.LENGTH_LONG).show();
    }

    private void store(String value) {
        if (callChangeListener(value)) {
            setText(value);
        }
    }
}
