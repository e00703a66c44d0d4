/*
 * Static helpers reading a context's current configuration and display metrics; the private
 * constructor blocks instances.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True for screens of size class large or xlarge. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, and the size constants rise from small to xlarge, so
        // one comparison covers both; undefined is zero and counts as not large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
