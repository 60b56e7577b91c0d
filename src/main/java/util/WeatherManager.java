/*
 * Process-wide holder, created from the application context so that no Activity is kept alive
 * through it. The client is built lazily with the shared config. The callbacks write
 * currentWeather and forecast, and readers get whatever arrived last, which is null before the
 * first success.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.StandardHttpClient;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * One per process: the weather client, its config, and the last weather the callbacks delivered.
 */
public class WeatherManager {

    private static WeatherManager instance;

    private final Context context;
    /**
     * This object is the one handed to the client builder. getConfig returns it, so callers reach
     * it through the holder.
     */
    private final WeatherConfig config = new WeatherConfig();
    private WeatherClient client;
    private CurrentWeather currentWeather;
    private WeatherForecast forecast;

    private WeatherManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            // The instance lives as long as the process, hence the application context rather than
            // the caller's.
            instance = new WeatherManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Built once on first use; null when the library cannot build it.
     */
    public synchronized WeatherClient getClient() {
        // A failed build leaves client null, so the next call tries to build it again.
        if (client == null) {
            try {
                client = new WeatherClient.ClientBuilder().attach(context)
                        .provider(new OpenweathermapProviderType())
                        .httpClient(StandardHttpClient.class)
                        .config(config)
                        .build();
            } catch (WeatherProviderInstantiationException e) {
                // The exception is only printed. The caller learns of the failure through the null
                // return.
                e.printStackTrace();
            }
        }
        return client;
    }

    public WeatherConfig getConfig() { return config; }

    /**
     * Set by CurrentConditionCallback. Weather from an earlier load stays here after a later load
     * fails.
     */
    public CurrentWeather getCurrentWeather() { return currentWeather; }

    public void setCurrentWeather(CurrentWeather weather) { currentWeather = weather; }

    public WeatherForecast getForecast() { return forecast; }

    /**
     * Set by ForecastCallback on success only.
     */
    public void setForecast(WeatherForecast forecast) { this.forecast = forecast; }
}
