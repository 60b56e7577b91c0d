package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.theme.desert.race.sunshineyangyang.WidgetUpdateService;

/**
 * An inexact repeating alarm that has WidgetUpdateService reload the weather and redraw.
 */
public class WidgetScheduler {

    public static void schedule(Context context) {
        getAlarmManager(context).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, createIntent(context));
    }

    public static void cancel(Context context) {
        getAlarmManager(context).cancel(createIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * An equal intent with the same request code, so cancel finds the PendingIntent that schedule set.
     */
    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, WidgetUpdateService.class).setAction(WidgetUpdateService.ACTION_RELOAD_WEATHER);
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
