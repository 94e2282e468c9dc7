package rogo.iot.module.platform.entity;

/**
 * A Zigbee device paired on a hub, kept in the hub's extra info by its MAC.
 */
public class ZbPaired {
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
