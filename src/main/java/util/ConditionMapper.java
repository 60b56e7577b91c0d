package util;

import com.survivingwithandroid.weather.lib.R;

/**
 * Maps an OpenWeatherMap condition id to the weather library's translated condition label.
 */
public class ConditionMapper {

    /**
     * The id alone decides; an id outside the known groups gives an empty text.
     */
    public static int getConditionStringId(String condition, int weatherId) {
        switch (weatherId / 100) {
            case 2:
                return R.string.weather_text_004;
            case 3:
                return R.string.weather_text_009;
            case 5:
                return R.string.weather_text_011;
            case 6:
                return R.string.weather_text_016;
            case 7:
                return R.string.weather_text_020;
            case 8:
                if (weatherId == 800) {
                    return R.string.weather_text_032;
                } else if (weatherId <= 804) {
                    return R.string.weather_text_026;
                }
        }
        return app.theme.desert.race.sunshineyangyang.R.string.weather_condition_none;
    }
}
