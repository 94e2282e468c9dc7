/*
 * Extends the setup details with air-conditioner capability arrays: temperature range, modes,
 * fans, temperature and fan allow-in lists, and swings. Each constructor pairs one SetupDeviceInfo
 * constructor with the five capability arrays, so the base fields follow the same ladder. Swings
 * is assigned only through setSwings. Arrays are held by reference both ways: constructors and
 * setters store the array they receive, and getters return that same array, so editing it outside
 * changes this object.
 */
package rogo.iot.module.rogocore.sdk.entity.devInfo;

import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.SetupDeviceInfo;

public class SetupWileAcDeviceInfo extends SetupDeviceInfo {
    private int[] tempRange;
    private int[] modes;
    private int[] fans;
    private int[] tempAllowIn;
    private int[] fanAllowIn;
    private int[] swings;

    /**
     * Takes the five capability arrays from an IoTIrRemote's getters instead of as arguments. det
     * must be non-null, or the first getter call throws NullPointerException. productId, sub-type
     * and nwkAddr stay at their defaults.
     */
    public SetupWileAcDeviceInfo(String mac, String label, String groupId, IoTIrRemote det) {
        super(mac, label, groupId);
        this.tempRange = det.getTempRange();
        this.modes = det.getModes();
        this.fans = det.getFans();
        this.tempAllowIn = det.getTempAllowIn();
        this.fanAllowIn = det.getFanAllowIn();
    }

    /**
     * Runs the base no-argument constructor implicitly, so mac, label, groupId and productId are
     * null and the int fields 0 until set.
     */
    public SetupWileAcDeviceInfo(int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId, int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        super(mac, label, groupId);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId, String productId, int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        super(mac, label, groupId, productId);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType, int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        super(mac, label, groupId, productId, deviceSubType);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    /**
     * Widest form, with every base field plus the capability arrays; swings is still left
     * unassigned here.
     */
    public SetupWileAcDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType, int nwkAddr, int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        super(mac, label, groupId, productId, deviceSubType, nwkAddr);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;

    }

    public int[] getTempRange() {
        return tempRange;
    }

    public void setTempRange(int[] tempRange) {
        this.tempRange = tempRange;
    }

    public int[] getModes() {
        return modes;
    }

    public void setModes(int[] modes) {
        this.modes = modes;
    }

    public int[] getFans() {
        return fans;
    }

    public void setFans(int[] fans) {
        this.fans = fans;
    }

    public int[] getTempAllowIn() {
        return tempAllowIn;
    }

    public void setTempAllowIn(int[] tempAllowIn) {
        this.tempAllowIn = tempAllowIn;
    }

    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    public void setFanAllowIn(int[] fanAllowIn) {
        this.fanAllowIn = fanAllowIn;
    }

    /**
     * Returns null unless setSwings was called, because no constructor assigns this field.
     */
    public int[] getSwings() {
        return swings;
    }

    public void setSwings(int[] swings) {
        this.swings = swings;
    }
}
