/*
 * Tracks pending acknowledgement callbacks. Each is registered under a string key and given a
 * fresh numeric ack id from a wrapping counter. Registering schedules a timeout task under a timer
 * id built from that ack id. A lookup can drop the entry and cancel its timer, either when the
 * caller asks or when the callback reports itself as clear. Two maps are shared: key to callback,
 * and ack id back to key, which the timeout task uses to find its callback. When the timer fires,
 * the callback is either rescheduled, if it asks for a retry, or removed from both maps, told
 * Timeout, and its task returned to a small pool.
 */
package jalvelix;

import java.util.HashMap;
import java.util.LinkedList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.utils.sparse.SparseArray;

public class AckMsgHandler {
    private final String logTag = "AckMsgHandler";

    /**
     * Callbacks by key.
     */
    private HashMap<String, AckStatusCallback> callbacks;

    /**
     * Reverse map from a generated ack id to the callback's key, needed because a timeout task
     * carries only the ack id.
     */
    private SparseArray<String> keysByAckId;
    /**
     * Scheduling and every cancellation must build the timer id from this same format, or the
     * timer is not found.
     */
    private String ackMsgFormat = "AckMsg_%d";

    // Ack ids cycle through 0..64999.
    private int ackIdCounter = 0;

    public AckMsgHandler() {
        callbacks = new HashMap<>();
        keysByAckId = new SparseArray<>();
    }

    public <T extends AckStatusCallback> T getCallback(int ackId, Class<T> callbackType) {
        return getCallbackByKey(ackId + "", callbackType);
    }

    /**
     * Removal happens only when the callback reports isClear(), and the callback is returned even
     * after removal. The cast throws ClassCastException when the stored callback is of another
     * type.
     */
    public <T extends AckStatusCallback> T getCallbackByKey(String key, Class<T> callbackType) {
        AckStatusCallback callback = callbacks.get(key);
        if (callback == null) {
            return null;
        } else if (callback.isClear()) {
            callbacks.remove(key);
            keysByAckId.remove(callback.getAckId());

            IoTTimerMgmt.removeRunnable(String.format(ackMsgFormat, callback.getAckId()));
        }

        return callbackType.cast(callback);
    }

    public <T extends AckStatusCallback> T getCallback(int ackId, Class<T> callbackType, boolean clear) {
        return takeCallbackByKey(String.valueOf(ackId), callbackType, clear);
    }

    /**
     * Same lookup as getCallbackByKey, but the caller chooses removal; with clear false the entry
     * and its timer stay in place.
     */
    public <T extends AckStatusCallback> T takeCallbackByKey(String key, Class<T> callbackType, boolean clear) {
        AckStatusCallback callback = callbacks.get(key);
        if (callback == null) {
            return null;
        } else if (clear) {
            callbacks.remove(key);
            keysByAckId.remove(callback.getAckId());

            IoTTimerMgmt.removeRunnable(String.format(ackMsgFormat, callback.getAckId()));
        }

        return callbackType.cast(callback);
    }

    /**
     * The given int becomes only the string key. The callback receives a different, newly
     * generated ack id, so getCallback(int, ...) must be called with the value passed here, not
     * with callback.getAckId().
     */
    public void putCallback(int ackId, AckStatusCallback callback) {
        putCallbackByKey(String.valueOf(ackId), callback);
    }

    public void putCallbackByKey(String key, AckStatusCallback callback) {
        if (key != null) {
            takeCallbackByKey(key, AckStatusCallback.class, true); // an earlier one's timer and ack id go with it
            final int ackId = nextAckId();
            callback.setAckId(ackId);

            keysByAckId.put(ackId, key);
            callbacks.put(key, callback);

            // Adding timeout, if not process has occurred
            String messageId = String.format(ackMsgFormat, ackId);
            // The callback's own time is the delay before the timeout task first runs.
            IoTTimerMgmt.scheduleRunnable(callback.getTime(), messageId, obtainTask(ackId));

            ILogR.D(logTag, "enqueueAckStatus:ackId", ackId, callback.getTime());
        }
    }

    public void removeCallback(int ackId) {
        IoTTimerMgmt.removeRunnable(String.format(ackMsgFormat, ackId));

        String key = keysByAckId.get(ackId);
        if (key != null) {
            callbacks.remove(key);
        }

        callbacks.remove(Integer.valueOf(ackId));
    }

    /**
     * Synchronized so two registrations never draw the same id. The first id after construction is
     * 1; after 64999 the counter goes to 65000 and wraps to 0.
     */
    private synchronized int nextAckId() {
        ackIdCounter++;
        ackIdCounter %= 65000;
        return ackIdCounter;
    }

    /**
     * Holds at most 10 finished timeout tasks for reuse; only the timeout branch of run returns a
     * task here.
     */
    private LinkedList<AckTimeoutTask> taskPool = new LinkedList<>();

    private AckTimeoutTask obtainTask(int ackId) {
        if (taskPool.size() > 0) {
            AckTimeoutTask task = taskPool.removeFirst();
            task.setAckId(ackId);
            return task;
        } else {
            return new AckTimeoutTask(ackId);
        }
    }

    private void recycleTask(AckTimeoutTask task) {
        if (taskPool.size() < 10) {
            taskPool.add(task);
        }
    }

    private class AckTimeoutTask implements Runnable {
        private int ackId;

        public AckTimeoutTask(int ackId) {
            this.ackId = ackId;
        }

        public void setAckId(int ackId) {
            this.ackId = ackId;
        }

        @Override
        public void run() {
            String key = keysByAckId.get(ackId);

            if (key == null) {
                ILogR.D(logTag, "handleMessage:ackId", ackId, "notfound queue");
            } else {
                AckStatusCallback callback = callbacks.get(key);
                if (callback == null) {
                    ILogR.D(logTag, "handleMessage:ackId", ackId, "notfound ackId");
                } else {
                    // A retry reschedules this same task under the same timer id and leaves both
                    // map entries in place.
                    if (callback.isNeedToRetry(ackId)) {
                        String messageId = String.format(ackMsgFormat, ackId);
                        IoTTimerMgmt.scheduleRunnable(messageId, this);
                    } else {
                        ILogR.D(logTag, "handleMessage:ackId", ackId, "timeout");

                        // Both entries are removed before onStatus runs, so a lookup by this key
                        // from inside the handler returns null.
                        callbacks.remove(key);
                        keysByAckId.remove(ackId);

                        callback.onStatus(ackId, IoTAckStatus.Timeout, 0);

                        recycleTask(this);
                    }
                }
            }
        }
    }
}
