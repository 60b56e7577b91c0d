/*
 * Listener for a current-weather request. A success stores the result in the WeatherManager
 * singleton, and every outcome then sets ClockWidgetProvider's load state and redraws the widget.
 */
package util;

import android.content.Context;

import app.theme.desert.race.sunshineyangyang.ClockWidgetProvider;
import app.theme.desert.race.sunshineyangyang.ClockWidgetProvider.LoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * Keeps the current weather and redraws. An error only changes the state, so weather kept from an
 * earlier load stays shown.
 */
public class CurrentConditionCallback implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentConditionCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        // The weather is stored before redraw runs, so the redraw that follows can find the new
        // data.
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        redraw(LoadState.SUCESSED);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        redraw(LoadState.FAILED);
    }

    @Override
    public void onConnectionError(Throwable t) {
        redraw(LoadState.FAILED);
    }

    /**
     * The state is set before updateWidget, so the drawing shows the outcome that has just
     * arrived.
     */
    private void redraw(LoadState state) {
        ClockWidgetProvider.setLoadState(state);
        ClockWidgetProvider.updateWidget(context);
    }
}
