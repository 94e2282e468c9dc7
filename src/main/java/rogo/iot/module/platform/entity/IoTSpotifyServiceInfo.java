/*
 * Mutable holder for a speaker's Spotify Connect mode, bit rate and three name or id strings, each
 * filled by its own setter.
 */
package rogo.iot.module.platform.entity;

/**
 * The Spotify Connect service of a speaker.
 */
public class IoTSpotifyServiceInfo {
    private int mode;
    /**
     * Bit rate is kept as a single byte and can only be set.
     */
    private byte bitRate;
    private String spotifyId;
    private String spotifyName;
    /**
     * The three strings are independent; none is derived from another.
     */
    private String spotifyConnectName;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBitRate(byte bitRate) {
        this.bitRate = bitRate;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public String getSpotifyName() {
        return spotifyName;
    }

    public void setSpotifyName(String spotifyName) {
        this.spotifyName = spotifyName;
    }

    public String getSpotifyConnectName() {
        return spotifyConnectName;
    }

    public void setSpotifyConnectName(String spotifyConnectName) {
        this.spotifyConnectName = spotifyConnectName;
    }
}
