/*
 * Listener for the city search by device position. The first city's id is handed to
 * ClockWidgetProvider.refreshWeather. An empty list, a weather error or a connection error each go
 * to fail, which sets FAILED and redraws the widget.
 */
package util;

import android.content.Context;

import app.theme.desert.race.sunshineyangyang.ClockWidgetProvider;
import app.theme.desert.race.sunshineyangyang.ClockWidgetProvider.LoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * Loads the weather of the first city found near the device; no city, or an error, fails the load.
 */
public class LocationSearchCallback implements WeatherClient.CityEventListener {

    private final Context context;

    public LocationSearchCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities.isEmpty()) {
            fail();
        } else {
            // Only the first entry is used, so the order of the library's list decides the city.
            ClockWidgetProvider.refreshWeather(context, cities.get(0).getId());
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        fail();
    }

    @Override
    public void onConnectionError(Throwable t) {
        fail();
    }

    /**
     * The state is set before the redraw, so the widget shows the failure at once.
     */
    private void fail() {
        ClockWidgetProvider.setLoadState(LoadState.FAILED);
        ClockWidgetProvider.updateWidget(context);
    }
}
