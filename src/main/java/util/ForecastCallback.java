/*
 * Listener for forecast requests. It only stores a successful forecast in the WeatherManager
 * singleton and triggers no redraw itself.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * Keeps the forecast. Its errors leave the load state to the current-condition request.
 */
public class ForecastCallback implements WeatherClient.ForecastWeatherEventListener {

    private final Context context;

    public ForecastCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        WeatherManager.getInstance(context).setForecast(forecast);
    }

    /**
     * Nothing happens on failure, so a forecast stored by an earlier success stays in place.
     */
    @Override
    public void onWeatherError(WeatherLibException e) {
    }

    @Override
    public void onConnectionError(Throwable t) {
    }
}
