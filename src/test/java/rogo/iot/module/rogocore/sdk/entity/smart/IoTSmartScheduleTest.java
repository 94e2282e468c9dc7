/*
 * Checks that IoTSmartSchedule turns an app-local minute of day and weekdays (0–6) into UTC0 using
 * the JVM default zone, and that getAppTime and getAppWeekdays turn them back.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IoTSmartScheduleTest {
    /**
     * Captured per instance (JUnit makes one per test) and restored after each test.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @AfterEach
    void restoreZone() {
        TimeZone.setDefault(saved);
    }

    private static IoTSmartSchedule schedule(String zone, int appTime, int[] appWeekdays) {
        // The zone has to be set before the setters, because they read the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        IoTSmartSchedule s = new IoTSmartSchedule();
        s.setTimeToUtc0(appTime);
        s.setWeekdaysToUtc0(appTime, appWeekdays);
        return s;
    }

    @Test
    void eastOfUtcEarlyTimeMovesToThePreviousUtcDayAndBack() {
        IoTSmartSchedule s = schedule("GMT+07:00", 2 * 60, new int[]{0, 3, 6});
        // 120 − 420 = −300, which wraps to 1140 (19:00) on the previous UTC day, so every weekday
        // shifts back one: 0→6, 3→2, 6→5, with the order kept.
        assertEquals(19 * 60, s.getTime());
        assertArrayEquals(new int[]{6, 2, 5}, s.getWeekdays());
        assertEquals(2 * 60, s.getAppTime());
        assertArrayEquals(new int[]{0, 3, 6}, s.getAppWeekdays());
    }

    @Test
    void westOfUtcLateTimeMovesToTheNextUtcDayAndBack() {
        IoTSmartSchedule s = schedule("GMT-05:00", 22 * 60 + 30, new int[]{1, 6});
        // 1350 + 300 = 1650, which wraps to 210 (03:30) on the next day, so 1→2 and 6→0.
        assertEquals(3 * 60 + 30, s.getTime());
        assertArrayEquals(new int[]{2, 0}, s.getWeekdays());
        assertEquals(22 * 60 + 30, s.getAppTime());
        assertArrayEquals(new int[]{1, 6}, s.getAppWeekdays());
    }

    @Test
    void timeThatStaysOnTheSameDayKeepsItsWeekdays() {
        IoTSmartSchedule s = schedule("GMT+07:00", 10 * 60, new int[]{0, 6});
        // 600 − 420 = 180 does not cross midnight, so the weekdays are unchanged.
        assertEquals(3 * 60, s.getTime());
        assertArrayEquals(new int[]{0, 6}, s.getWeekdays());
    }
}
