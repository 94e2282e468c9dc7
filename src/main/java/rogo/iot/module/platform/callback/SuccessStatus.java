/*
 * Reports a single success or failure outcome as a boolean.
 */
package rogo.iot.module.platform.callback;

public interface SuccessStatus {
    void onStatus(boolean success);
}
