package rogo.iot.module.platform.utils;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times as the cloud writes them (ISO-8601) and the local time zone.
 */
public final class TimeUtil {
    /**
     * Offset of the local time zone from UTC, in hours.
     */
    private static final int UTC = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;

    private TimeUtil() {
    }

    /**
     * The app's UTC offset in hours, as sent to devices.
     */
    public static int getAppUtc() {
        return UTC;
    }

    /**
     * @return epoch milliseconds of an ISO-8601 time, 0 when there is none.
     */
    public static long getUnixTime(String isoTime) {
        if (isoTime == null) return 0;
        try {
            return OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * @return seconds from time2 to time1 (positive when time1 is later).
     */
    public static int getSecondsBetweenTime(String time1, String time2) {
        return (int) ((getUnixTime(time1) - getUnixTime(time2)) / 1000);
    }

    /**
     * @return seconds elapsed since an epoch-milliseconds time.
     */
    public static long getSecondsFromTime(long epochMillis) {
        return (System.currentTimeMillis() - epochMillis) / 1000;
    }

    public static String getTimeString(Date date, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static int getDayOfYear(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
