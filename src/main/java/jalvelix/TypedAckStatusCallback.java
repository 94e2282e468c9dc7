/*
 * Ack callback whose result arrives through onResult, typed to a FlaggedValue subclass such as
 * IntValue or TextValue. Its constructors pass the time, retry count and clear flag straight to
 * AckStatusCallback.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;

public abstract class TypedAckStatusCallback<T extends FlaggedValue> extends AckStatusCallback {
    public TypedAckStatusCallback(long time) {
        super(time);
    }

    public TypedAckStatusCallback(long time, int maxRetryCount) {
        super(time, maxRetryCount);
    }

    public TypedAckStatusCallback(long time, int maxRetryCount, boolean clear) {
        super(time, maxRetryCount, clear);
    }

    public abstract void onResult(T value);
}
