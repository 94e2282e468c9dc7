/*
 * Abstract ack callback that carries a feature id and the value callback, along with the time
 * given to AckStatusCallback, so whoever handles the acknowledgement can route the feature's
 * result.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;

public abstract class FeatureValueAckCallback extends AckStatusCallback {
    private FeatureValueRequestCallback valueCallback;
    private int featureId;

    public FeatureValueAckCallback(long time, int featureId, FeatureValueRequestCallback valueCallback) {
        super(time);
        this.valueCallback = valueCallback;
        this.featureId = featureId;
    }

    public FeatureValueRequestCallback getValueCallback() {
        return valueCallback;
    }

    public int getFeatureId() {
        return featureId;
    }
}
