/*
 * Robolectric tests that add the widget, send it broadcasts, alarms and settings changes, and
 * check the result on the rendered bitmap. A text is found by the pixels in its own colour, and
 * its width is compared with the same text drawn alone. One WeatherServer serves the whole class.
 * reset clears the static state that survives between tests, so each test starts with no load
 * state, no battery level, a fresh WeatherManager and no enabled location provider.
 */
package app.theme.desert.race.sunshineyangyang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.HostAppWidgetManager.*;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.location.LocationManager;
import android.os.*;
import android.preference.DialogPreference;
import android.provider.*;
import android.view.View;

import app.theme.desert.race.sunshineyangyang.ClockWidgetProvider.LoadState;
import app.theme.weather.pref.WeatherLocationPreference;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import standin.WeatherServer;
import util.*;

/** The widget as the host and the user drive it. Its texts are told apart by their colours. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProviderTest {

    /**
     * Shared by every test: it is started once before the class and stopped after it.
     */
    static WeatherServer server;
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * The format WeatherLocationPreference stores, "id|name, country", so the tests can bypass the
     * search dialog.
     */
    final String london = "2643743|London, GB";

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WeatherServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Resets the app's static state; no location provider is on. */
    @Before
    public void reset() throws Exception {
        ClockWidgetProvider.setLoadState(LoadState.UNKOWN);
        ClockWidgetProvider.batteryLevel = 0;
        // These private statics outlive a single test, so they are set back through reflection. A
        // null WeatherManager instance makes the next getInstance build a new client and forget
        // any weather held before.
        Object[][] fields = {{ClockWidgetProvider.class, "lastLocation", ""}, {ClockWidgetProvider.class, "clockIntentSet", false}, {WeatherManager.class, "instance", null}};
        for (Object[] field : fields) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        LocationManager locations = context.getSystemService(LocationManager.class);
        // With every provider off, getBestProvider finds none, so only a test that places the
        // device gets a device location.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private String city() {
        return WeatherManager.getInstance(context).getCurrentWeather().weather.location.getCity();
    }

    private String location() {
        return SettingsHelper.getLocation(context.getContentResolver());
    }

    private void setting(String key, String value) {
        Settings.System.putString(context.getContentResolver(), key, value);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String part, String type) {
        // Builds the resource name from the part and the type, choosing the resource kind from the
        // type: id("hour", "color") looks up the colour hour_font_color_2, "size" looks in dimen,
        // and "type" looks in string.
        return context.getResources().getIdentifier(part + "_font_" + type + "_2", type.equals("size") ? "dimen" : type.equals("type") ? "string" : "color", context.getPackageName());
    }

    /** The width of the pixels in the colour of that part's text (hour, pm, date, ...); 0 for none. */
    private int width(Bitmap picture, String part) {
        // left starts past the last column and right before the first, so a bitmap without a
        // matching pixel keeps these sentinels.
        int color = context.getColor(id(part, "color")), left = picture.getWidth(), right = -1;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                if (picture.getPixel(x, y) == color) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
        }
        // Example: matching pixels in columns 5 to 9 give 10 - 5 = 5. With no match, right is -1,
        // the minimum is 0 and the width is 0.
        return right + 1 - Math.min(left, right + 1);
    }

    /** Asserts that the part's text is the one given, by the width it takes when drawn alone. */
    private void assertDrawn(Bitmap picture, String part, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(FontLoader.getTypeface(context, context.getString(id(part, "type"))));
        paint.setTextSize(context.getResources().getDimension(id(part, "size")));
        paint.setColor(context.getColor(id(part, "color")));
        // The text is drawn with a margin of 10 on each side. The baseline sits at 1.5 times the
        // text size so the glyphs fit inside a height of twice the size.
        Bitmap alone = Bitmap.createBitmap((int) paint.measureText(text) + 20, (int) paint.getTextSize() * 2, Bitmap.Config.ARGB_8888);
        new Canvas(alone).drawText(text, 10, paint.getTextSize() * 1.5f, paint);
        // The widths may differ by up to 3 pixels.
        assertEquals(width(alone, part), width(picture, part), 3);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void addedWidgetShowsEveryPart() {
        Bitmap picture = picture(addWidget());
        assertEquals(0xFF2E3440, picture.getPixel(100, 280));
        assertEquals(0xFF4C566A, picture.getPixel(182, 335));
        assertEquals(0xFFD23B3C, picture.getPixel(46, 335));
        // The expected texts are formatted with the test's own default locale and clock, so they
        // follow the machine running the test.
        assertDrawn(picture, "hour", now("hh:mm"));
        assertDrawn(picture, "date", now("MMMM dd"));
        assertDrawn(picture, "week", now("EEE"));
        assertDrawn(picture, "loading", context.getString(R.string.weather_no_location));
    }

    @Test
    public void timeTickRedrawsTheClockInTheHourSystemSet() {
        int id = addWidget();
        assertTrue(width(picture(id), "pm") > 0);
        // The 12/24 setting is switched to 24, and the tick that follows makes the widget redraw
        // with it.
        setting(Settings.System.TIME_12_24, "24");
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertDrawn(picture(id), "hour", now("HH:mm"));
        assertEquals(0, width(picture(id), "pm"));
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    public void chineseDateAndWeekday() {
        Bitmap picture = picture(addWidget());
        DateFormatHelper dates = DateFormatHelper.getInstance();
        // Under zh-CN, month and day joined together must read as "MM月dd日".
        assertEquals(now("MM月dd日"), dates.getMonth() + dates.getDay());
        // The weekday text is a string resource name, so it is resolved before being checked and
        // measured.
        String label = context.getString(context.getResources().getIdentifier(dates.getWeekDay(), "string", context.getPackageName()));
        assertTrue(label.startsWith("星期"));
        assertDrawn(picture, "week", label);
    }

    @Test
    public void batteryChangeRedrawsThePercentageUnlessZero() {
        int id = addWidget();
        // 9 * 100 / 10 = 90, so "90%" is drawn.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 10));
        assertDrawn(picture(id), "battery", "90%");
        // The spot checked in addedWidgetShowsEveryPart takes a different colour once the level is
        // 90.
        assertEquals(0xFF32D33C, picture(id).getPixel(46, 335));
        // Without a scale extra the scale is 100, so level 0 gives 0 and no percentage is drawn.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 0));
        assertEquals(0, width(picture(id), "battery"));
    }

    private Bitmap redraw(int id, LoadState state) {
        ClockWidgetProvider.setLoadState(state);
        ClockWidgetProvider.updateWidget(context);
        return picture(id);
    }

    @Test
    public void weatherAreaShowsTheLoadState() {
        int id = addWidget();
        assertDrawn(redraw(id, LoadState.LOADDING), "loading", context.getString(R.string.text_loading));
        assertDrawn(redraw(id, LoadState.FAILED), "loading", context.getString(R.string.weather_no_data_1));
        // A successful load draws no status text.
        assertEquals(0, width(redraw(id, LoadState.SUCESSED), "loading"));
    }

    @Test
    public void storedLocationLoadsItsWeatherInTheUnitSet() throws Exception {
        setting(SettingsHelper.LOCATION, london);
        setting(SettingsHelper.TEMP_UNIT, "C");
        Bitmap picture = picture(addWidget());
        assertEquals(LoadState.SUCESSED, loadState());
        assertEquals("London", city());
        // The forecast the server returns holds three entries.
        assertEquals(3, WeatherManager.getInstance(context).getForecast().getForecast().size());
        // 9.4 °C comes as 48.92 °F, drawn as 48 °F turned into 9 °C
        assertDrawn(picture, "temp", "9°C");
        assertDrawn(picture, "weather", "Cloudy");
    }

    @Test
    public void deviceLocationLoadsTheNearestCity() throws Exception {
        placeDevice(48.9, 2.2);
        addWidget();
        assertEquals(LoadState.SUCESSED, loadState());
        assertEquals("Paris", city());
    }

    @Test
    public void unknownCityOrNoCityFoundFails() throws Exception {
        // City id 1 gets no weather from the server, so the load fails.
        setting(SettingsHelper.LOCATION, "1|Nowhere");
        addWidget();
        assertEquals(LoadState.FAILED, loadState());
        // Setting LOADDING first shows that the empty list itself sets FAILED.
        ClockWidgetProvider.setLoadState(LoadState.LOADDING);
        new LocationSearchCallback(context).onCityListRetrieved(Collections.emptyList());
        assertEquals(LoadState.FAILED, loadState());
    }

    @Test
    public void conditionIdsMapToTheirTexts() {
        // Traced through weatherId / 100: the first five ids fall in groups 2, 3, 5, 6 and 7. 800
        // is Sunny and 804 is still within the 801 to 804 range for Cloudy. 900 is in group 9,
        // which matches no case and gives the empty none text.
        int[] ids = {211, 301, 502, 600, 741, 800, 804, 900};
        String[] texts = {"Thunderstorms", "Drizzle", "Showers", "Snow", "Foggy", "Sunny", "Cloudy", ""};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], context.getString(ConditionMapper.getConditionStringId("", ids[i])));
        }
    }

    @Test
    public void enablingStartsTheServiceAndTheAlarmAndUpdateDrawsEveryInstance() {
        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(WidgetUpdateService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals(WidgetUpdateService.ACTION_RELOAD_WEATHER, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // Two instances are created after enabling, and each gets its own drawn clock.
        for (int id : shadowOf(AppWidgetManager.getInstance(context)).createWidgets(ClockWidgetProvider.class, R.layout.widget_main_2, 2)) {
            assertTrue(width(picture(id), "hour") > 0);
        }
    }

    /** A failed load stays failed until the alarm forces a reload; a failed reload keeps the weather shown. */
    @Test
    public void alarmReloadsTheWeather() throws Exception {
        setting(SettingsHelper.LOCATION, london);
        String port = System.getProperty("http.proxyPort");
        int id = 0;
        // A proxy port of 1 makes the weather requests fail, while the saved port lets them reach
        // the server. The rounds are therefore fail on adding, succeed on the first alarm, and
        // fail on the second alarm.
        for (String proxyPort : new String[] {"1", port, "1"}) {
            System.setProperty("http.proxyPort", proxyPort);
            if (id == 0) {
                id = addWidget();
            } else {
                alarms().fireAlarm(alarms().peekNextScheduledAlarm());
                // The alarm only starts the service, so it is run here to make onStartCommand take
                // the reload action.
                runStartedService();
            }
            // The real port is restored at once, so later requests in this and other tests reach
            // the server.
            System.setProperty("http.proxyPort", port);
            ClockWidgetProvider.updateWidget(context);
            assertEquals(proxyPort.equals(port) ? LoadState.SUCESSED : LoadState.FAILED, loadState());
        }
        // The last round failed, yet the weather from the successful round is still drawn, in
        // Fahrenheit because no unit is set.
        assertDrawn(picture(id), "temp", "48°F");
    }

    @Test
    public void disablingCancelsTheAlarmAndReleasesTheBitmap() {
        int id = addWidget();
        Bitmap shown = picture(id);
        // Disabling cancels the alarm and recycles the bitmap. A later update must draw into a new
        // one.
        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(shown.isRecycled());
        ClockWidgetProvider.updateWidget(context);
        assertFalse(picture(id).isRecycled());
    }

    @Test
    public void withoutAClockAppOnlyTheWeatherAreaOpens() {
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(addWidget());
        // No activity handles ACTION_SHOW_ALARMS here, so createClockIntent returns null and the
        // clock area gets no click.
        assertFalse(view.findViewById(R.id.widget_clock_2).hasOnClickListeners());
        view.findViewById(R.id.widget_weather_2).performClick();
        assertEquals(ClockActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clockAreaOpensTheClock() {
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "clock";
        clock.activityInfo.name = "clock.Alarms";
        // Registering an activity for the intent makes resolveActivity succeed, so the clock area
        // gets its PendingIntent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), clock);
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(addWidget()).findViewById(R.id.widget_clock_2).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void locationIsLookedUpStoredAndLoaded() throws Exception {
        addWidget();
        ClockActivity settings = Robolectric.setupActivity(ClockActivity.class);
        // "paris" is searched, and its first match is stored and loaded as the weather city.
        typeLocation(settings, "paris");
        assertEquals("2988507|Paris, FR", location());
        assertEquals("Paris, FR", settings.findPreference(SettingsHelper.LOCATION).getSummary());
        assertEquals("Paris", city());

        // A search with no match shows the toast and leaves the stored location unchanged.
        typeLocation(settings, "Atlantis");
        assertEquals("No city found for \"Atlantis\"", ShadowToast.getTextOfLatestToast());
        assertEquals("2988507|Paris, FR", location());

        // An empty entry stores "". With every provider off, the widget reports NOPROVIDER.
        typeLocation(settings, "");
        assertEquals("", location());
        assertEquals(LoadState.NOPROVIDER, loadState());
    }

    @Test
    public void unitChangeRedrawsTheTemperature() {
        setting(SettingsHelper.LOCATION, london);
        int id = addWidget();
        assertDrawn(picture(id), "temp", "48°F");
        ClockActivity settings = Robolectric.setupActivity(ClockActivity.class);
        // The item at position 1 opens the unit dialog, and item 0 of that dialog selects "C".
        settings.getListView().performItemClick(null, 1, 1);
        DialogPreference unit = (DialogPreference) settings.findPreference(context.getString(R.string.pref_key_temp_unit));
        shadowOf((AlertDialog) unit.getDialog()).clickOnItem(0);
        // The list posts its dismissal to a view that Robolectric does not run; dismissing closes it the same way.
        unit.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", SettingsHelper.getTempUnit(context.getContentResolver()));
        // The same 48 °F is now drawn converted to Celsius.
        assertDrawn(picture(id), "temp", "9°C");
    }

    @Test
    public void nothingStoredGivesNoCityId() {
        // Null gives "", and a stored value gives the part before '|'.
        assertEquals("", WeatherLocationPreference.getLocationQuery(null));
        assertEquals("2643743", WeatherLocationPreference.getLocationQuery(london));
    }
}
