/*
 * Links two switch elements under one smartId, an owner device id and element number plus an
 * extension device id and element number, through plain getters and setters.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTSmartStairSwitch {
    private String smartId;

    /**
     * The owner pair and the extension pair each give a device id plus an element number; the
     * class does not check that the two pairs differ.
     */
    private String devIdOwner;
    private int elmOwner;
    private String devIdExt;
    private int elmExt;

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getDevIdOwner() {
        return devIdOwner;
    }

    public void setDevIdOwner(String devIdOwner) {
        this.devIdOwner = devIdOwner;
    }

    public int getElmOwner() {
        return elmOwner;
    }

    public void setElmOwner(int elmOwner) {
        this.elmOwner = elmOwner;
    }

    public String getDevIdExt() {
        return devIdExt;
    }

    public void setDevIdExt(String devIdExt) {
        this.devIdExt = devIdExt;
    }

    public int getElmExt() {
        return elmExt;
    }

    public void setElmExt(int elmExt) {
        this.elmExt = elmExt;
    }
}
