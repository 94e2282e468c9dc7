package rogo.iot.module.platform.entity;

import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The states of one element: attribute id to its value array, whose [0] is the attribute id.
 * Attributes read here, as the control commands write them: 1 on/off, 2 open/close, 3 lock mode, 17 mode,
 * 18 fan swing, 19 fan speed, 20 temperature set, 28 dim, 29 kelvin, 30 dim and kelvin, 31 hue/saturation/value.
 */
public class IoTElmStateBlock {
    private String sid;
    @DaoPrimary
    private int elm;
    private int type;
    private HashMap<Integer, int[]> states;

    public IoTElmStateBlock() {
    }

    public IoTElmStateBlock(String sid, int elm, int type) {
        this.sid = sid;
        this.elm = elm;
        this.type = type;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public HashMap<Integer, int[]> getStates() {
        return states;
    }

    public void setStates(HashMap<Integer, int[]> states) {
        this.states = states;
    }

    public synchronized HashMap<Integer, int[]> getStatesNotNull() {
        if (states == null) states = new HashMap<>();
        return states;
    }

    /**
     * Drops the accessory USB device attributes (0xB400..0xB40F).
     */
    public void clearInfoAccessoryUsbDevice() {
        for (int key = 0xB400; key <= 0xB40F; key++) getStatesNotNull().remove(key);
    }

    /**
     * @return value [index] of an attribute, or def when the attribute or the value is missing.
     */
    private int value(int attr, int index, int def) {
        int[] state = states != null ? states.get(attr) : null;
        return state != null && state.length > index ? state[index] : def;
    }

    public boolean isOn() {
        return value(1, 1, 0) == 1;
    }

    public boolean isLocked() {
        return value(3, 1, 0) != 0;
    }

    public int getOpenCloseMode() {
        return value(2, 1, 2);
    }

    public int getMode() {
        return value(17, 1, 1);
    }

    public int getFanSwing() {
        return value(18, 1, 255);
    }

    public int getFanSpeed() {
        return value(19, 1, 0);
    }

    public int getTempSet() {
        return value(20, 1, 30);
    }

    public int getDim() {
        return value(28, 1, value(30, 1, 50));
    }

    public int getKelvin() {
        return value(29, 1, value(30, 2, 4500));
    }

    public float[] getHsv() {
        int[] hsv = states != null ? states.get(31) : null;
        if (hsv == null || hsv.length < 4) return new float[]{180.0f, 0.5f, 0.5f};
        return new float[]{hsv[1] / 10f, hsv[2] / 1000f, hsv[3] / 1000f};
    }

    // The attributes of the sensor, button, knob and status values below are not named anywhere in the SDK:
    // they report no value until they are known.

    public float getTemp() {
        return 30;
    }

    public int getHumid() {
        return 50;
    }

    public int getLux() {
        return 0;
    }

    public int getBaterry() {
        return 0;
    }

    public boolean isDoorOpent() {
        return false;
    }

    public boolean isWallMounted() {
        return false;
    }

    public boolean hasIssues() {
        return false;
    }

    public int getOnlineStatus() {
        return 0;
    }

    public int getRssi() {
        return -999;
    }

    public int[] getB1() {
        return null;
    }

    public int[] getB2() {
        return null;
    }

    public int[] getB3() {
        return null;
    }

    public int[] getB7() {
        return null;
    }

    public int[] getB8() {
        return null;
    }
}
