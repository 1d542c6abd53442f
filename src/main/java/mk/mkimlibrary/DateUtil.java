package mk.mkimlibrary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds for the live room.
 */
public class DateUtil {

    /** Start time of a coming live show, within the year. */
    public static String getTransferDataWithoutYear(long millis) {
        // Month-day and hours:minutes on a 24-hour clock.
        return format("MM-dd HH:mm", millis);
    }

    /** Begin time of a show, with its year. */
    public static String getTransferDatas(long millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    /** Time of a chat message. */
    public static String getDateFormatByTimeStamp(long millis) {
        return format("HH:mm", millis);
    }

    private static String format(String pattern, long millis) {
        // A new format is made on each call, because SimpleDateFormat is not thread safe. The
        // device's default time zone and locale apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
