/*
 * Holds one scan result: SSID, auth type, RSSI and frequency. All four are given to the
 * constructor and no setter changes them.
 */
package rogo.iot.module.platform.entity;

/**
 * A Wi-Fi network found by a device's scan.
 */
public class IoTWifiInfo {
    private String ssid;
    private int authType;
    private int rssi;
    private int freq;

    public IoTWifiInfo(String ssid, int authType, int rssi, int freq) {
        this.ssid = ssid;
        this.authType = authType;
        this.rssi = rssi;
        this.freq = freq;
    }

    public String getSsid() {
        return ssid;
    }

    public int getAuthType() {
        return authType;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFreq() {
        return freq;
    }
}
