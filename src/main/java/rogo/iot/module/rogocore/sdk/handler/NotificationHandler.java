/*
 * Declares subscribing and unsubscribing a device's topic, keyed by device id.
 */
package rogo.iot.module.rogocore.sdk.handler;

public interface NotificationHandler {
    void subcribeTopic(String deviceId);

    void unsubcribeTopic(String deviceId);
}
