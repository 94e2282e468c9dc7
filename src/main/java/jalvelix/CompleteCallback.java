/*
 * Callback reporting completion through onDone, or failure through inherited onError.
 */
package jalvelix;

public interface CompleteCallback extends ErrorCallback {
    void onDone();
}
