/*
 * Draws a home-screen clock and weather widget into one off-screen bitmap and pushes it to every
 * instance of this provider. Most entry points go through createViews, which compares the stored
 * location query with lastLocation to decide whether to force a weather reload. buildViews then
 * sets the time and date formats, paints the bitmap through drawContent and drawBattery, and
 * attaches click intents. The bitmap, canvas, loadState, batteryLevel, is12Hour and lastLocation
 * are static, so every call and every widget instance shares them. Weather loading sets loadState
 * to LOADDING, redraws, and then asks the weather client by device location or by the stored
 * query.
 */
package app.theme.desert.race.sunshineyangyang;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.util.Locale;

import util.DisplayScaler;
import util.FontLoader;
import util.ClockIntentFactory;
import util.WeatherManager;
import util.ConditionMapper;
import util.SettingsHelper;
import util.DateFormatHelper;
import util.LocationSearchCallback;
import util.CurrentConditionCallback;
import util.ForecastCallback;
import util.WidgetScheduler;

/**
 * All state here is static, so every provider instance and every static entry point share one
 * bitmap, one load state and one battery level.
 */
public class ClockWidgetProvider extends AppWidgetProvider {

    /**
     * renderWidget builds the canvas over backgroundBitmap, so a new bitmap also needs a new
     * canvas; releaseBitmaps clears both.
     */
    private static Canvas canvas;
    private static Bitmap backgroundBitmap;

    /**
     * Design sizes in dp are converted to pixels once, at class load, and are not recomputed when
     * the screen changes.
     */
    private static final float baseWidth = DisplayScaler.dpToPx(1080);
    private static final float smallHeight = DisplayScaler.dpToPx(304);
    private static final float largeHeight = DisplayScaler.dpToPx(422);

    // Larger screens get a 20% bigger widget
    private static final float scaledSmallHeight = DisplayScaler.getScreenWidth() > 1080 ? 120 * smallHeight / 100 : smallHeight;
    /**
     * The large height is enlarged only above 1920 px, while the small height is enlarged above
     * 1080 px, so heightRatio depends on the screen width.
     */
    private static final float scaledLargeHeight = DisplayScaler.getScreenWidth() > 1920 ? 120 * largeHeight / 100 : largeHeight;

    /**
     * With a 1080 px screen no scaling applies, so aspectRatio is 304/1080, about 0.2815, and
     * heightRatio is 422/304, about 1.388.
     */
    private static final float heightRatio = scaledLargeHeight / scaledSmallHeight;
    private static final float aspectRatio = scaledSmallHeight / baseWidth;

    /**
     * Continuing that example, width = min(0.2815 * 1080, 304 * density) = 304 at any density of 1
     * or more, and the height below is about 422.
     */
    private static final int widgetWidth = Math.min((int)(aspectRatio * DisplayScaler.getScreenWidth()), (int) scaledSmallHeight);
    private static final int widgetHeight = (int) (widgetWidth * heightRatio);

    /**
     * Added on every side of the bitmap, so the bitmap is two paddings wider and taller than the
     * widget area.
     */
    private static final int padding = DisplayScaler.dpToPx(10);
    /**
     * Last location query seen by createViews; it starts empty, so the first non-empty query
     * counts as a change.
     */
    private static String lastLocation = "";
    /**
     * Set by updateFormats on every build; drawContent draws the AM/PM suffix only when it is
     * true.
     */
    private static boolean is12Hour = false;
	private static String [] weekDays = new String[]{"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}; 
    /**
     * These convert back to dp and serve as denominators for layout fractions. bgWidth * N /
     * smallHeightDp places an element at about N/304 of the background. With a 608 px background,
     * 608 * 205 / 304 = 410 px. The integer division truncates.
     */
    private final static int smallHeightDp = DisplayScaler.pxToDp(smallHeight);
    /**
     * Vertical counterpart of smallHeightDp: bgHeight * N / largeHeightDp places text about N/422
     * of the way down the background.
     */
    private final static int largeHeightDp = DisplayScaler.pxToDp(largeHeight);

    /**
     * Compared with the stored temperature unit to decide whether convertTemperature is asked for
     * Celsius.
     */
    private static String celsiusUnit = "C";
    private static String fahrenheitUnit = "F";
	
	/**
	 * Set after the first creation attempt, so a null intent from the factory is not retried while
	 * the process lives.
	 */
	private static boolean clockIntentSet = false;
    private static PendingIntent clockIntent;

    /**
     * Battery percentage drawn by drawBattery; text appears only above zero, and the icon index is
     * clamped.
     */
    public static int batteryLevel;

    /**
     * Pushes views the caller already built, without redrawing the bitmap.
     */
    public static void updateViews(Context context, RemoteViews views) {
        pushViews(context, views);
    }

    /**
     * Chooses the text drawn when there is no current weather; LOADDING also blocks loadWeather
     * from starting a second load.
     */
    public enum LoadState {
        UNKOWN,
        LOADDING,
        SUCESSED,
        FAILED,
        NOPROVIDER
    }

    private static LoadState loadState = LoadState.UNKOWN;
    /**
     * Only stores the state and returns it; nothing is redrawn until the next build.
     */
    public static LoadState setLoadState(LoadState state) {
        return loadState = state;
    }

    /**
     * Empty, so resizing a widget does not change the render, whose size is fixed at class load.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    /**
     * Goes through createViews, so a changed location also starts a weather reload.
     */
    public static RemoteViews getRemoteViews(Context context) {
        return createViews(context);
    }

    /**
     * Skips loadWeather, so loadState is not set to LOADDING and the reentry guard does not apply.
     */
    public static void refreshWeather(Context context, String cityId) {
        fetchWeather(context, cityId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every periodic update, for any set of widget ids, refreshes through the service rather
        // than drawing here.
        WidgetUpdateService.refreshAll(context);
    }

    @Override
    public void onEnabled(Context context) {
        WidgetUpdateService.start(context);
        // Runs when the first instance is added; it starts the service and the periodic schedule.
        WidgetScheduler.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; freeing the shared bitmap makes the next
        // renderWidget allocate a new one.
        releaseBitmaps();
        WidgetScheduler.cancel(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }

    /**
     * Passing forceUpdate true also starts a weather reload.
     */
    public static void updateBatteryState(Context context, boolean forceUpdate, int level) {
        // Calls buildViews directly, so the location-change check in createViews is skipped and
        // forceUpdate alone decides whether weather reloads.
        batteryLevel = level;
        RemoteViews views = buildViews(context, forceUpdate);
        pushViews(context, views);
    }

    public static void updateBatteryLevel(Context context, int level) {
        // Unlike updateBatteryState, this path lets createViews decide whether to reload the
        // weather.
        batteryLevel = level;
        RemoteViews views = createViews(context);
        pushViews(context, views);
    }

    public static void updateWidget(Context context) {
        RemoteViews views = createViews(context);
        pushViews(context, views);
    }

    /**
     * backgroundBitmap is cleared only when it is not already recycled, and canvas is cleared
     * whenever it exists.
     */
    private static void releaseBitmaps() {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if(canvas != null) {
            canvas = null;
        }
    }

    private static RemoteViews buildViews(Context context, boolean forceUpdate) {
        // Formats are updated before rendering so drawContent reads the current hour, date and
        // weekday.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_2);

        // May call loadWeather, which calls createViews again; lastLocation is already updated and
        // loadState is LOADDING by then, so that nested build does not force another load.
        updateFormats(context, forceUpdate);

        // Returns the same shared bitmap object on every call, redrawn in place.
        Bitmap bitmap = renderWidget(context);
        views.setImageViewBitmap(R.id.widget_2, bitmap);

		if(!clockIntentSet) {
			clockIntent = ClockIntentFactory.createClockIntent(context);
			clockIntentSet = true;
		}
		if(clockIntent != null) {
			views.setOnClickPendingIntent(R.id.widget_clock_2, clockIntent);
		}

        // The weather area always opens ClockActivity.
        views.setOnClickPendingIntent(R.id.widget_weather_2, createLaunchIntent(context));
        return views;
    }

    private static RemoteViews createViews(Context context) {
        // Example: lastLocation "" and a stored query "London" force a reload and store "London";
        // the next call matches and does not; clearing the query to "" differs from "London", so
        // it forces again and stores "".
        String userLoc = WeatherLocationPreference.getLocationQuery(SettingsHelper.getLocation(context.getContentResolver()));
        // Two empty values are treated as unchanged, so a device with no stored location never
        // forces a reload from here.
        if ((TextUtils.isEmpty(userLoc) && TextUtils.isEmpty(lastLocation)) || lastLocation.equals(userLoc)) {
            return buildViews(context, false);
        } else {
            lastLocation = userLoc;
            return buildViews(context, true);
        }
    }

    private static void updateFormats(Context context, boolean forceUpdate) {
		// Follows the system 12/24-hour setting; "hh" is used only in 12-hour mode.
		if(DateFormat.is24HourFormat(context)) {
            DateFormatHelper.getInstance().setTimeFormat("HH", "mm");
			is12Hour = false;
		} else {
            DateFormatHelper.getInstance().setTimeFormat("hh", "mm");
			is12Hour = true;
		}
        // For China the month and day patterns carry their own suffixes, and weekday names use
        // full English patterns; drawContent uses the weekday text as a string resource field
        // name.
        if(Locale.getDefault().getCountry().equals("CN")) {
            DateFormatHelper.getInstance().setDateFormat("MM月", "dd日", "yyyy");
            DateFormatHelper.getInstance().setWeekFormat("EEEE", Locale.ENGLISH);
        } else {
            DateFormatHelper.getInstance().setDateFormat("MMMM", "dd", "yyyy");
            DateFormatHelper.getInstance().setWeekFormat("EEE", Locale.getDefault());
        }

        // Called after all patterns are set, so the strings read later reflect them.
        DateFormatHelper.getInstance().update(context);

        // Reloads when weather was never loaded in this process (no data and state UNKOWN) or when
        // the caller forces it; FAILED or NOPROVIDER with no data does not retry here.
        if ((WeatherManager.getInstance(context).getCurrentWeather() == null && loadState == LoadState.UNKOWN) || forceUpdate) {
            loadWeather(context);
        }
    }

    private static Bitmap renderWidget(Context context) {
        // With a 304 x 422 widget and 10 px padding the bitmap is 324 x 442 ARGB_8888; it is
        // allocated once and reused.
        if(backgroundBitmap == null) backgroundBitmap = Bitmap.createBitmap(widgetWidth + padding * 2, widgetHeight + padding * 2, Bitmap.Config.ARGB_8888);
        if(canvas == null) canvas = new Canvas(backgroundBitmap);

        // The bitmap is reused, so it is cleared first; otherwise text from the previous render
        // would stay under the new text.
        backgroundBitmap.eraseColor(Color.TRANSPARENT);

        drawContent(context);

        return backgroundBitmap;
    }
    /**
     * Paints in layers: background, font strip, time, AM/PM, weekday, date, then weather or
     * load-state text, then the battery. Each position is a fraction of the background plus the
     * offset that centres the background inside the padded widget.
     */
    private static void drawContent(Context context)
    {
        String country = Locale.getDefault().getCountry();

        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both images are decoded from resources on every draw.
        Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
        Bitmap mBitmapFont = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font);

        Matrix matrix = new Matrix();
        // An identity scale, so scaleBitmap keeps the decoded image's size.
        matrix.postScale(1, 1);

        Bitmap scaleBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

        int bgWidth = scaleBitmap.getWidth();
        int bgHeight = scaleBitmap.getHeight();

        // Centres the background: a 304 px widget, 280 px background and 10 px padding give 10 +
        // 12 = 22.
        int leftPosition = padding + (widgetWidth - bgWidth) / 2;
        int topPosition = padding + (widgetHeight - bgHeight) / 2;
        int widgetBgCenterX = widgetWidth / 2 + padding;
        int widgetBgCenterY = widgetHeight / 2 + padding;

        canvas.drawBitmap(scaleBitmap, leftPosition, topPosition, bitmapPaint);
        // The strip is centred horizontally with its top at 70% of the background height.
        canvas.drawBitmap(mBitmapFont, leftPosition + (bgWidth - mBitmapFont.getWidth()) / 2, topPosition + (int) (bgHeight * 70 / 100.0F), bitmapPaint);
		
		
		String suffix = DateFormatHelper.getInstance().getAmPm();
        String hour = DateFormatHelper.getInstance().getHour();
        String minute = DateFormatHelper.getInstance().getMinute();
        String second = DateFormatHelper.getInstance().getSecond();
        String dataMonth = DateFormatHelper.getInstance().getMonth();
        String dataDay = DateFormatHelper.getInstance().getDay();
        String weekDay = DateFormatHelper.getInstance().getWeekDay();

        Rect bounds = new Rect();

        // The time is drawn only when both hour and minute are present.
        if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)) {
            String hhmm = hour + ":" + minute;
            Typeface tfaceHour = FontLoader.getTypeface(context, context.getResources().getString(R.string.hour_font_type_2));

            bitmapPaint.setTypeface(tfaceHour);
            bitmapPaint.setTextAlign(Paint.Align.CENTER);
            bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.hour_font_size_2));
            bitmapPaint.setColor(context.getResources().getColor(R.color.hour_font_color_2));
            bitmapPaint.getTextBounds(hhmm, 0, hhmm.length(), bounds);

            // With CENTER alignment x is the text's centre; it subtracts the character count, so a
            // 280 px background and "10:45" give 275/2 = 137 before the offsets.
            leftPosition = (bgWidth - hhmm.length()) / 2 + padding + (widgetWidth - bgWidth) / 2;
            // The zero term leaves the baseline at 5 dp plus the measured glyph height, so the top
            // of the digits sits about 5 dp below the background's top edge.
            topPosition = bgHeight * 0 / largeHeightDp + DisplayScaler.dpToPx(5) + bounds.height() + padding + (widgetHeight - bgHeight) / 2;
            canvas.drawText(hhmm, leftPosition, topPosition, bitmapPaint);
        }

        // The suffix needs both 12-hour mode and non-empty text.
        if(is12Hour && !TextUtils.isEmpty(suffix)) {
            Typeface tfacePm = FontLoader.getTypeface(context, context.getResources().getString(R.string.pm_font_type_2));

            bitmapPaint.setTypeface(tfacePm);
            bitmapPaint.setTextAlign(Paint.Align.LEFT);
            bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.pm_font_size_2));
            bitmapPaint.setColor(context.getResources().getColor(R.color.pm_font_color_2));
            bitmapPaint.getTextBounds(suffix, 0, suffix.length(), bounds);

            leftPosition = DisplayScaler.dpToPx(1) + bgWidth * 205 / smallHeightDp + padding + (widgetWidth - bgWidth) / 2;
            // With an 844 px tall background, 844 * 127 / 422 = 254 px down before the other
            // offsets.
            topPosition = DisplayScaler.dpToPx(5) + bounds.height() + bgHeight * 127 / largeHeightDp + padding + (widgetHeight - bgHeight) / 2;
            canvas.drawText(suffix, leftPosition, topPosition, bitmapPaint);
        }

        if (!TextUtils.isEmpty(weekDay)) {
            // The week day text is the name of a string resource holding the localized label
			try {
				// Reads the static R.string field whose name equals weekDay; if no field matches,
				// weekDay keeps its formatted text and that text is drawn.
				int i = (Integer) R.string.class.getField(weekDay).get(null);
				weekDay = context.getResources().getString(i);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

            Typeface tfaceWeek = FontLoader.getTypeface(context, context.getResources().getString(R.string.week_font_type_2));

            bitmapPaint.setTypeface(tfaceWeek);
            bitmapPaint.setTextAlign(Paint.Align.LEFT);
            bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.week_font_size_2));
            bitmapPaint.setColor(context.getResources().getColor(R.color.week_font_color_2));
            bitmapPaint.getTextBounds(weekDay, 0, weekDay.length(), bounds);

            leftPosition = DisplayScaler.dpToPx(1) + bgWidth * 185 / smallHeightDp + padding + (widgetWidth - bgWidth) / 2;
            topPosition = DisplayScaler.dpToPx(5) + bounds.height() + bgHeight * 343 / largeHeightDp + padding + (widgetHeight - bgHeight) / 2;
            canvas.drawText(weekDay, leftPosition, topPosition, bitmapPaint);
        }

        String dateStr;
        if (!TextUtils.isEmpty(dataDay) && !TextUtils.isEmpty(dataMonth)) {
            if(country.equals("CN")) {
                dateStr =dataMonth+dataDay;
                // A new Paint drops the earlier typeface, so the Chinese date uses the default
                // typeface; the weather text below reuses this Paint and sets its own typeface.
                bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            } else {
                dateStr =dataMonth+ " " +dataDay;
                Typeface tfaceDate = FontLoader.getTypeface(context, context.getResources().getString(R.string.date_font_type_2));
                bitmapPaint.setTypeface(tfaceDate);
            }
            bitmapPaint.setTextAlign(Paint.Align.LEFT);
            bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_2));
            bitmapPaint.setColor(context.getResources().getColor(R.color.date_font_color_2));
            bitmapPaint.getTextBounds(dateStr, 0, dateStr.length(), bounds);

            // The zero term keeps the date at the background's left edge, 134/422 of the way down.
            leftPosition = DisplayScaler.dpToPx(1) + bgWidth * 0 / smallHeightDp + padding + (widgetWidth - bgWidth) / 2;
            topPosition = DisplayScaler.dpToPx(5) + bounds.height() + bgHeight * 134 / largeHeightDp + padding + (widgetHeight - bgHeight) / 2;
            canvas.drawText(dateStr, leftPosition, topPosition, bitmapPaint);
        }

        CurrentWeather curWeather = WeatherManager.getInstance(context).getCurrentWeather();
        if (curWeather != null) {
            // Maps the condition text and weather id to a string resource id; getString fails if
            // the id is not a valid resource.
            int condID = ConditionMapper.getConditionStringId(curWeather.weather.currentCondition.getCondition(), curWeather.weather.currentCondition.getWeatherId());
            String description = context.getResources().getString(condID);
            if (!TextUtils.isEmpty(description)) {
                Typeface tfaceWeather = FontLoader.getTypeface(context, context.getResources().getString(R.string.weather_font_type_2));
                bitmapPaint.setTypeface(tfaceWeather);
                bitmapPaint.setTextAlign(Paint.Align.LEFT);
                bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.weather_font_size_2));
                bitmapPaint.setColor(context.getResources().getColor(R.color.weather_font_color_2));
                bitmapPaint.getTextBounds(description, 0, description.length(), bounds);

                leftPosition = -1 * DisplayScaler.dpToPx(1) + bgWidth * 0 / smallHeightDp + padding + (widgetWidth - bgWidth) / 2;
                topPosition = DisplayScaler.dpToPx(5) + bounds.height() + bgHeight * 205 / largeHeightDp + padding + (widgetHeight - bgHeight) / 2;

                canvas.drawText(description, leftPosition, topPosition, bitmapPaint);
            }

            String tempUnit = SettingsHelper.getTempUnit(context.getContentResolver());

            // The cast truncates before conversion, so 71.9 becomes 71; fetchWeather requests the
            // imperial unit system, and convertTemperature is told whether Celsius is wanted.
            int temperature = (int) curWeather.weather.temperature.getTemp();
            boolean isCelsius = false;

            if (tempUnit.equals(celsiusUnit)) {
                isCelsius = true;
            }
            temperature = SettingsHelper.convertTemperature(temperature, isCelsius);

            // The text always holds at least the degree sign, so the emptiness check below always
            // passes.
            String currentTemperatureText = temperature + "°" + tempUnit;
            if (!TextUtils.isEmpty(currentTemperatureText)) {
                Typeface tfaceTemp = FontLoader.getTypeface(context, context.getResources().getString(R.string.temp_font_type_2));
                bitmapPaint.setTypeface(tfaceTemp);
                bitmapPaint.setTextAlign(Paint.Align.LEFT);
                bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.temp_font_size_2));
                bitmapPaint.setColor(context.getResources().getColor(R.color.temp_font_color_2));
                bitmapPaint.getTextBounds(currentTemperatureText, 0, currentTemperatureText.length(), bounds);

                leftPosition = DisplayScaler.dpToPx(3) + bgWidth * 149 / smallHeightDp + padding + (widgetWidth - bgWidth) / 2;
                topPosition = DisplayScaler.dpToPx(9) + bounds.height() + bgHeight * 192 / largeHeightDp + padding + (widgetHeight - bgHeight) / 2;

                canvas.drawText(currentTemperatureText, leftPosition, topPosition, bitmapPaint);
            }
        } else {
            // Drawn in the temperature's place when there is no current weather; the text follows
            // loadState.
            Typeface tfaceLoading = FontLoader.getTypeface(context, context.getResources().getString(R.string.loading_font_type_2));
            bitmapPaint.setTypeface(tfaceLoading);
            bitmapPaint.setTextAlign(Paint.Align.LEFT);
            bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.loading_font_size_2));
            bitmapPaint.setColor(context.getResources().getColor(R.color.loading_font_color_2));

            String loadingText = "";
            // UNKOWN and FAILED both show the no-data text; SUCESSED without weather leaves the
            // string empty, so nothing visible is drawn.
            if(loadState == LoadState.FAILED || loadState == LoadState.UNKOWN) {
                loadingText = context.getResources().getString(R.string.weather_no_data_1);
            } else if(loadState == LoadState.LOADDING) {
                loadingText = context.getResources().getString(R.string.text_loading);
            } else if(loadState == LoadState.NOPROVIDER) {
                loadingText = context.getResources().getString(R.string.weather_no_location);
            }
            bitmapPaint.getTextBounds(loadingText, 0, loadingText.length(), bounds);

            leftPosition = bgWidth * 149 / smallHeightDp + DisplayScaler.dpToPx(1) + padding + (widgetWidth - bgWidth) / 2;
            topPosition = bgHeight * 192 / largeHeightDp + DisplayScaler.dpToPx(5) + bounds.height() + padding + (widgetHeight - bgHeight) / 2;
            canvas.drawText(loadingText, leftPosition, topPosition, bitmapPaint);
        }
        // Drawn last so the battery text and icon sit above all other layers.
        drawBattery(context);
    }
	
	public static void drawBattery(Context context) {
		// The background is decoded again only to read its size, so positions match those in
		// drawContent.
		Bitmap mBitmapBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
		Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        Bitmap scaleBitmap = Bitmap.createBitmap(mBitmapBg, 0, 0, mBitmapBg.getWidth(), mBitmapBg.getHeight(), matrix, true);
		
		Bitmap mBitmapPin10 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_10);
		Bitmap mBitmapPin20 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_20);
		Bitmap mBitmapPin30 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_30);
		Bitmap mBitmapPin40 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_40);
		Bitmap mBitmapPin50 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_50);
		Bitmap mBitmapPin60 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_60);
		Bitmap mBitmapPin70 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_70);
		Bitmap mBitmapPin80 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_80);
		Bitmap mBitmapPin90 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_90);
		Bitmap mBitmapPin100 = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_100);

        Bitmap scaleBitmap10 = Bitmap.createBitmap(mBitmapPin10, 0, 0, mBitmapPin10.getWidth(), mBitmapPin10.getHeight(), matrix, true);
        Bitmap scaleBitmap20 = Bitmap.createBitmap(mBitmapPin20, 0, 0, mBitmapPin20.getWidth(), mBitmapPin20.getHeight(), matrix, true);
        Bitmap scaleBitmap30 = Bitmap.createBitmap(mBitmapPin30, 0, 0, mBitmapPin30.getWidth(), mBitmapPin30.getHeight(), matrix, true);
        Bitmap scaleBitmap40 = Bitmap.createBitmap(mBitmapPin40, 0, 0, mBitmapPin40.getWidth(), mBitmapPin40.getHeight(), matrix, true);
        Bitmap scaleBitmap50 = Bitmap.createBitmap(mBitmapPin50, 0, 0, mBitmapPin50.getWidth(), mBitmapPin50.getHeight(), matrix, true);
        Bitmap scaleBitmap60 = Bitmap.createBitmap(mBitmapPin60, 0, 0, mBitmapPin60.getWidth(), mBitmapPin60.getHeight(), matrix, true);
        Bitmap scaleBitmap70 = Bitmap.createBitmap(mBitmapPin70, 0, 0, mBitmapPin70.getWidth(), mBitmapPin70.getHeight(), matrix, true);
        Bitmap scaleBitmap80 = Bitmap.createBitmap(mBitmapPin80, 0, 0, mBitmapPin80.getWidth(), mBitmapPin80.getHeight(), matrix, true);
        Bitmap scaleBitmap90 = Bitmap.createBitmap(mBitmapPin90, 0, 0, mBitmapPin90.getWidth(), mBitmapPin90.getHeight(), matrix, true);
        Bitmap scaleBitmap100 = Bitmap.createBitmap(mBitmapPin100, 0, 0, mBitmapPin100.getWidth(), mBitmapPin100.getHeight(), matrix, true);
		
		int widthS = scaleBitmap.getWidth(); 
		int heightS = scaleBitmap.getHeight();

        int leftPosition = padding + (widgetWidth - widthS) / 2;
        int topPosition = padding + (widgetHeight - heightS) / 2;

        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Rect bounds = new Rect();
	   
	   // Zero or negative levels draw only the icon, with no percentage text.
	   if (batteryLevel > 0) {
		   Typeface tfaceBattery = FontLoader.getTypeface(context, context.getResources().getString(R.string.battery_font_type_2));
		   bitmapPaint.setTypeface(tfaceBattery);
		   bitmapPaint.setTextAlign(Paint.Align.LEFT);
		   bitmapPaint.setTextSize(context.getResources().getDimension(R.dimen.battery_font_size_2));
		   bitmapPaint.setColor(context.getResources().getColor(R.color.battery_font_color_2));
		   bitmapPaint.getTextBounds(batteryLevel+"%", 0, (batteryLevel+"%").length(), bounds);
			
		   leftPosition = widthS * 0 / smallHeightDp + DisplayScaler.dpToPx(1) + padding + (widgetWidth - widthS) / 2;
           topPosition = heightS * 342 / largeHeightDp + DisplayScaler.dpToPx(5) + bounds.height() + padding + (widgetHeight - heightS) / 2;
		
		   canvas.drawText(batteryLevel+"%", leftPosition, topPosition, bitmapPaint);
	}
		   
	   // The icon goes 2% in from the background's left and 70% down, the same height as the font
	   // strip.
	   float x =  widthS * 2  / 100.0f + padding + (widgetWidth - widthS) / 2;
	   float y =  (int) (heightS * 70 / 100.0f) + padding + (widgetHeight - heightS) / 2;
	   
	   // 1-10% draws battery2_10, ..., 91-100% battery2_100.
	   Bitmap[] scaleBitmaps = {scaleBitmap10, scaleBitmap20, scaleBitmap30, scaleBitmap40, scaleBitmap50, scaleBitmap60, scaleBitmap70, scaleBitmap80, scaleBitmap90, scaleBitmap100};
	   // Integer division truncates toward zero, so level 0 gives -1/10 = 0 and shows battery2_10;
	   // level -20 gives -2, clamped to 0; level 150 gives 14, clamped to 9.
	   canvas.drawBitmap(scaleBitmaps[Math.max(0, Math.min(9, (batteryLevel - 1) / 10))], x, y, bitmapPaint);
   }
   
	
    public static void loadWeather(Context context){
	    // While a load is in progress, further calls do nothing.
	    if(loadState != LoadState.LOADDING){
			loadState = LoadState.LOADDING;
			// Redraws the shared bitmap with the loading text; the returned views are not pushed
			// on this line.
			createViews(context);
			String userLoc = WeatherLocationPreference.getLocationQuery(SettingsHelper.getLocation(context.getContentResolver()));
			
			// With no stored query the device location is used; it is only checked for null, and
			// the search uses default criteria.
			if(TextUtils.isEmpty(userLoc)) {
				userLoc = SettingsHelper.getDeviceLocation(context);
				if(userLoc == null){
					loadState = LoadState.NOPROVIDER;
					createViews(context);
					// updateWidget builds again and pushes, so the no-location text reaches the
					// screen.
					updateWidget(context);
				}else{
					WeatherClient client = WeatherManager.getInstance(context).getClient();
					if (client != null) {
						try {
							// On this path loadState stays LOADDING; LocationSearchCallback
							// receives the context to continue the load.
							client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new LocationSearchCallback(context));
						} catch (LocationProviderNotFoundException e) {
							loadState = LoadState.FAILED;
							RemoteViews view = createViews(context);
							// Both exception cases and a missing client end the same way: FAILED,
							// then a push showing the no-data text.
							pushViews(context, view);
						} catch (SecurityException e2) {
                            loadState = LoadState.FAILED;
                            RemoteViews viewsFail = createViews(context);
                            pushViews(context, viewsFail);
						}
					} else {
						loadState = LoadState.FAILED;
                        RemoteViews viewsFail = createViews(context);
                        pushViews(context, viewsFail);
					}
				}
			
			} else {
				// A stored query skips the location search and requests weather directly.
				fetchWeather(context, userLoc);
			}
	    }
	}
	

    /**
     * Updates the shared client config on each call, then sends both requests with the same
     * WeatherRequest and separate callbacks.
     */
    private static void fetchWeather(Context context, String queryParams) {
        WeatherClient client = WeatherManager.getInstance(context).getClient();
        if (client == null) {
            loadState = LoadState.FAILED;
            // Without a client the load fails at once and the no-data text is pushed.
            updateWidget(context);
            return;
        }

		WeatherConfig config = WeatherManager.getInstance(context).getConfig();
        config.ApiKey = "YOUR_API_KEY";

     	// Each call sets a limit of 3 results and 3 forecast days in imperial units before the
     	// config is applied to the client.
     	config.maxResult = 3;
      	config.numDays = 3;
      	config.unitSystem =WeatherConfig.UNIT_SYSTEM.I;
      	client.updateWeatherConfig(config);
      	
		WeatherRequest request = new WeatherRequest(queryParams);
		
  		client.getCurrentCondition(request, new CurrentConditionCallback(context));
		client.getForecastWeather(request, new ForecastCallback(context));
    }

    private static void pushViews(Context context, RemoteViews views) {
        // Updates every instance of this provider with the same views, not a single widget id.
        ComponentName widget = new ComponentName(context, ClockWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widget, views);
    }

    private static PendingIntent createLaunchIntent(Context context) {
        Intent weatherIntent = new Intent(context, ClockActivity.class);
        // Request code 0 and flags 0, so each call asks for the same PendingIntent identity for
        // ClockActivity.
        return PendingIntent.getActivity(context, 0, weatherIntent, 0);
    }

}
