package util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts between dp and px with the system display metrics, so it needs no Context and can be
 * used from static initialisers.
 */
public class DisplayScaler {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / metrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }
}
