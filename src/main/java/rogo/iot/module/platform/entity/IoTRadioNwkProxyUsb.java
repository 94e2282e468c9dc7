/*
 * Pairs a radio network type with the message type wrapper used to proxy it over USB; both are set
 * through setters and start unset.
 */
package rogo.iot.module.platform.entity;

/**
 * A radio network a USB accessory proxies, and the message type it uses for it.
 */
public class IoTRadioNwkProxyUsb {
    /**
     * Immutable wrapper: its int type is fixed by the constructor.
     */
    public static class RadioProxyMsgType {
        private final int type;

        public RadioProxyMsgType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private RadioProxyMsgType radioProxyMsgType;
    private int radioNwkType;

    public RadioProxyMsgType getRadioProxyMsgType() {
        return radioProxyMsgType;
    }

    public void setRadioProxyMsgType(RadioProxyMsgType radioProxyMsgType) {
        this.radioProxyMsgType = radioProxyMsgType;
    }

    public int getRadioNwkType() {
        return radioNwkType;
    }

    public void setRadioNwkType(int radioNwkType) {
        this.radioNwkType = radioNwkType;
    }
}
