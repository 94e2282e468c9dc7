/*
 * Converts a schedule's stored minute of day and weekdays between UTC0 and the app's time zone.
 * Getters add the JVM's current offset, and setters subtract it. The day carry from that sum
 * shifts every weekday.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import java.util.TimeZone;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * When a smart runs: a minute of the day and the days of the week (0..6), both kept in UTC0. The app reads and
 * writes them in its own time zone (the JVM default); a shift across midnight moves the days with it.
 */
public class IoTSmartSchedule extends IoTBaseEntity {
    private static final int DAY_MINUTES = 24 * 60;

    @DaoPrimary
    private String uuid;
    private String ownerId;
    private int ownerType;
    private int mode;
    private String locationId;
    private int time;
    private int[] weekdays;

    public String getUuid() {
        return uuid;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getLocationId() {
        return locationId;
    }

    public int getTime() {
        return time;
    }

    public int[] getWeekdays() {
        return weekdays;
    }

    /**
     * floorMod keeps the result in 0..1439. For example, at UTC+7 (offset 420) a stored time of
     * 1200 gives 1620 mod 1440 = 180, which is 03:00.
     */
    public int getAppTime() {
        return Math.floorMod(time + appOffset(), DAY_MINUTES);
    }

    /**
     * The day carry comes from the same sum. With the example above, floorDiv(1620, 1440) = 1, so
     * weekday 6 becomes (6 + 1) mod 7 = 0.
     */
    public int[] getAppWeekdays() {
        return shiftDays(weekdays, Math.floorDiv(time + appOffset(), DAY_MINUTES));
    }

    public void setTimeToUtc0(int appTime) {
        time = Math.floorMod(appTime - appOffset(), DAY_MINUTES);
    }

    /**
     * Pass the same appTime as to setTimeToUtc0 so the days shift with the time. App time 180 at
     * offset 420 gives -240, floorDiv -1, so weekday 0 becomes 6.
     */
    public void setWeekdaysToUtc0(int appTime, int[] appWeekdays) {
        weekdays = shiftDays(appWeekdays, Math.floorDiv(appTime - appOffset(), DAY_MINUTES));
    }

    /**
     * Uses the offset at the current instant, so a daylight-saving change makes the same stored
     * time read differently depending on the date.
     */
    private static int appOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Returns a new array, and null stays null. floorMod keeps every day in 0..6 even for negative
     * shifts.
     */
    private static int[] shiftDays(int[] days, int shift) {
        if (days == null) {
            return null;
        }
        int[] out = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            out[i] = Math.floorMod(days[i] + shift, 7);
        }
        return out;
    }
}
