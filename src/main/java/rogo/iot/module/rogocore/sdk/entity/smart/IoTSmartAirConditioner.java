/*
 * Holds settings that pair an air-conditioner device and element with a sensor device and element.
 * It adds maximum and minimum temperatures and an int array of time jobs. Every accessor is a
 * plain pass-through with no validation, and timeJob is shared by reference.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTSmartAirConditioner {
    private String acId;
    private int elmAc;
    private String sensorId;
    private int elmSensor;
    /**
     * Nothing here orders the two bounds: each setter stores its value alone and both read 0 until
     * set, so callers must keep minTemp no greater than maxTemp themselves.
     */
    private int maxTemp, minTemp;
    private int[] timeJob;

    public String getAcId() {
        return acId;
    }

    public void setAcId(String acId) {
        this.acId = acId;
    }

    public int getElmAc() {
        return elmAc;
    }

    public void setElmAc(int elmAc) {
        this.elmAc = elmAc;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getElmSensor() {
        return elmSensor;
    }

    public void setElmSensor(int elmSensor) {
        this.elmSensor = elmSensor;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
    }
}
