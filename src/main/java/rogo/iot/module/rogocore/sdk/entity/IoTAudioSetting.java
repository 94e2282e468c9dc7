/*
 * Mutable holder for AirPlay and Spotify display names and an equalizer choice, stored either as a
 * preset number or as a custom array of values.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTAudioSetting {
    private String airplayName;
    private String spotifyName;
    /* Equalizer 有两种形式, 可以是某几种预设好的模式或者自定义一组EQ数值. */
    private int equalizerPreset;
    /**
     * Custom equalizer values, kept by reference; nothing here checks the array's length or ties
     * it to equalizerPreset.
     */
    private int[] equalizerCustom;

    public String getAirplayName() {
        return airplayName;
    }

    public void setAirplayName(String airplayName) {
        this.airplayName = airplayName;
    }

    public String getSpotifyName() {
        return spotifyName;
    }

    public void setSpotifyName(String spotifyName) {
        this.spotifyName = spotifyName;
    }

    public int getEqualizerPreset() {
        return equalizerPreset;
    }

    public void setEqualizerPreset(int equalizerPreset) {
        this.equalizerPreset = equalizerPreset;
    }

    public int[] getEqualizerCustom() {
        return equalizerCustom;
    }

    public void setEqualizerCustom(int[] equalizerCustom) {
        this.equalizerCustom = equalizerCustom;
    }
}
