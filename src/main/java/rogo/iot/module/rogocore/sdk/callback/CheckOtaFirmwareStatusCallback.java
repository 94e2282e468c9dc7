/*
 * Listener that receives a target uuid paired with its current OTA status text.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface CheckOtaFirmwareStatusCallback {
    void onCurrentStatus(String targetUuid, String status);
}
