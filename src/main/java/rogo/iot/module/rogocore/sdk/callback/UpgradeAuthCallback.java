/*
 * Single-method listener notified through onReady, which takes no arguments.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface UpgradeAuthCallback {
    public void onReady();
}
