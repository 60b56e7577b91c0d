/*
 * Keeps the widget current while it runs: the receiver registered in onCreate and removed in
 * onDestroy turns time ticks and time or zone changes into full redraws, and battery broadcasts
 * into a percentage for ClockWidgetProvider. A start carrying ACTION_RELOAD_WEATHER, as the
 * alarm's PendingIntent does, makes onStartCommand call updateBatteryState with true and the last
 * known battery level. Any other start only keeps the service alive.
 */
package app.theme.desert.race.sunshineyangyang;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * While it runs, the widget follows the time and battery broadcasts. WidgetScheduler's alarm starts
 * it to reload the weather.
 */
public class WidgetUpdateService extends Service {

    public static final String ACTION_RELOAD_WEATHER = "app.theme.desert.race.sunshineyangyang.RELOAD_WEATHER";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The percentage is level * 100 / scale in integer arithmetic: level 9 of scale 10
                // gives 90, and 2 of 3 gives 66. A missing scale counts as 100, so the level
                // passes unchanged.
                ClockWidgetProvider.updateBatteryLevel(context, level * 100 / scale);
            } else {
                ClockWidgetProvider.updateWidget(context);
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    /**
     * Redraws every instance of the widget and makes sure the service runs.
     */
    public static void refreshAll(Context context) {
        ClockWidgetProvider.updateViews(context, ClockWidgetProvider.getRemoteViews(context));
        // Starting a service that already runs only calls onStartCommand again, so the receiver is
        // still registered once.
        start(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check lets through as a plain start.
        if (intent != null && ACTION_RELOAD_WEATHER.equals(intent.getAction())) {
            ClockWidgetProvider.updateBatteryState(this, true, ClockWidgetProvider.batteryLevel);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The receiver holds no other reference to the
        // service.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
