/*
 * Reports whether a task finished successfully, as one boolean.
 */
package rogo.iot.module.platform.callback;

public interface CompleteTaskCallback {
    void onCompleteStatus(boolean success);
}
