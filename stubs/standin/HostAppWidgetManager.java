/*
 * Stand-in for the phone's part on Robolectric: the launcher, the system, the device's location,
 * the user's typing. Robolectric's AppWidgetManager lacks updateAppWidget(ComponentName,
 * RemoteViews); this shadow passes it on to every widget of that provider.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.*;

import app.theme.desert.race.sunshineyangyang.*;

import java.lang.reflect.Field;

import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAppWidgetManager;

import util.SettingsHelper;

@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    private static ServiceController<WidgetUpdateService> service;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** Enables the provider, adds one widget (which updates it) and runs the service; gives its id. */
    public static int addWidget() {
        service = null;
        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(ClockWidgetProvider.class, R.layout.widget_main_2);
        runStartedService();
        return id;
    }

    /** Sends the provider the broadcast the system sends it, such as enabled or disabled. */
    public static void sendToProvider(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ClockWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents WidgetUpdateService was started with to the service, created on its first start. */
    public static void runStartedService() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service = service == null ? Robolectric.buildService(WidgetUpdateService.class, started).create() : service.withIntent(started);
            service.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture the widget with this id shows. */
    public static Bitmap picture(int id) {
        ImageView image = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.widget_2);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The provider's load state, which it keeps to itself. */
    public static ClockWidgetProvider.LoadState loadState() throws ReflectiveOperationException {
        Field state = ClockWidgetProvider.class.getDeclaredField("loadState");
        state.setAccessible(true);
        return (ClockWidgetProvider.LoadState) state.get(null);
    }

    /** Every location provider of the device is on and knows it is there. */
    public static void placeDevice(double latitude, double longitude) {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, true);
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
    }

    /** Taps the location on the settings screen, types the name and taps OK. */
    public static void typeLocation(ClockActivity settings, String name) {
        settings.getListView().performItemClick(null, 0, 0);
        EditTextPreference location = (EditTextPreference) settings.findPreference(SettingsHelper.LOCATION);
        location.getEditText().setText(name);
        ((AlertDialog) location.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
