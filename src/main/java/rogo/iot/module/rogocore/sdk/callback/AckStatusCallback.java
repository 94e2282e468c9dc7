/*
 * Base class for an acknowledgement listener that carries a time in seconds, a retry budget, a
 * clear flag and an optional payload, and receives reports through onStatus. Assigning an id with
 * setAckId reports AckIdAssigned. Each isNeedToRetry call spends one retry and reports Retry while
 * any remain.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

abstract public class AckStatusCallback {
    private long time = 0;
    /**
     * Starts at 0 in the one-argument constructor, so the first isNeedToRetry call returns false.
     */
    private int retryCount = 0;
    private int ackId = 0;
    private boolean isClear = false;
    private byte[] payload;

    public AckStatusCallback(long timeSecond){
        time = timeSecond;
        retryCount = 0;
    }

    public AckStatusCallback(long timeSecond, int retry){
        time = timeSecond;
        retryCount = retry;
    }

    public AckStatusCallback(long timeSecond, int retry, boolean clearId){
        time = timeSecond;
        retryCount = retry;
        isClear = clearId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Same as setPayload but returns this, so it can be chained onto a constructor call.
     */
    public AckStatusCallback addPayload(byte[] payload){
        this.payload = payload;
        return this;
    }

    public abstract void onStatus(int ackId, IoTAckStatus status, int result);

    // Uses up one retry; reports Retry and returns true while retries remain.
    public boolean isNeedToRetry(int ackId){
        // Decrement comes first: retry 2 gives true at counts 1 and 0, then false at -1, and a
        // false result sends no status report.
        --retryCount;
        if(retryCount > -1){
            onStatus(ackId, IoTAckStatus.Retry, 0);
            return true;
        }else{
            return false;
        }
    }

    public long getTime() {
        return time;
    }

    public int getAckId(){
        return ackId;
    }

    public void setAckId(int id){
        ackId = id;
        onStatus(id, IoTAckStatus.AckIdAssigned, 0);
    }

    public boolean isClear() {
        return isClear;
    }

    public void setClear(boolean isClear) {
        this.isClear = isClear;
    }
}
