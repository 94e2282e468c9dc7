/*
 * Bean for a smart rule on a device element, with a condition code, value array, time-job array
 * and a minimum time held at 10 or more. Unlike the otherwise matching IoTSmartNotification, both
 * the setter and the getter enforce that floor.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTSmartMotionNotDetected {
    private String smartId;
    private String devId;
    private int elm;
    private int condition;
    private int[] value;
    private int minTime;
    private int[] timeJob;

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    /**
     * This getter can write the field: any value under 10, including the default 0 of a never-set
     * object, is replaced by 10 in the field and then returned.
     */
    public int getMinTime() {
        return (minTime < 10) ? minTime=10 : minTime;
    }

    /**
     * Clamps on the way in: setMinTime(3), 0 or a negative stores 10, while setMinTime(25) stores
     * 25.
     */
    public void setMinTime(int minTime) {
        this.minTime = (minTime < 10) ? 10 : minTime;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
    }
}
