/*
 * Formats times in the default locale and reads calendar fields in the default time zone.
 */
package brivanor.system.wallpaper.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String formatTimeWithStyle(long millis, String pattern) {
        // A new formatter is made on every call, because SimpleDateFormat is not safe to share
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Today's weekday, e.g. "Monday". */
    public static String getWeekString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "EEEE");
    }

    /** This month's name, e.g. "March". */
    public static String getMonthString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "MMMM");
    }

    public static int getDayInMonth(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Returns 1 to 31, in the device's default time zone.
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
