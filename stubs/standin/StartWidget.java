/*
 * The start command: Robolectric stands in for the phone. It starts the weather stand-in, places
 * the device in central London, stores the city (-Dcity=, none for the device location) and the
 * unit (-Dunit=) through the settings screen, adds the widget, sends a battery change, writes what
 * the widget shows to target/widget.png and prints the load state and the weather. Not a test.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import app.theme.desert.race.sunshineyangyang.*;

import com.survivingwithandroid.weather.lib.model.CurrentWeather;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import util.WeatherManager;

@RunWith(RobolectricTestRunner.class)
public class StartWidget {

    @Test
    public void start() throws Exception {
        WeatherServer server = new WeatherServer();
        Application app = RuntimeEnvironment.getApplication();
        HostAppWidgetManager.placeDevice(51.5, -0.1);
        ClockActivity settings = Robolectric.setupActivity(ClockActivity.class);
        if (!System.getProperty("city", "").isEmpty()) {
            HostAppWidgetManager.typeLocation(settings, System.getProperty("city"));
        }
        settings.onPreferenceChange(settings.findPreference(app.getString(R.string.pref_key_temp_unit)), System.getProperty("unit", "F"));

        int id = HostAppWidgetManager.addWidget();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
        HostAppWidgetManager.runStartedService();
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            HostAppWidgetManager.picture(id).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CurrentWeather weather = WeatherManager.getInstance(app).getCurrentWeather();
        System.out.println("widget: target/widget.png, load state " + HostAppWidgetManager.loadState() + (weather == null ? "" : ", weather of "
                + weather.weather.location.getCity() + ": " + weather.weather.currentCondition.getDescr() + ", " + weather.weather.temperature.getTemp() + " °F"));
        server.stop();
    }
}
