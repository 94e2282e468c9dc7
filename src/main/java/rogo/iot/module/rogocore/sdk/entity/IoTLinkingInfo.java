/*
 * Holds only an access token, which has a getter but no setter.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTLinkingInfo {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
