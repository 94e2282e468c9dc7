/*
 * Listener for a feature value request, giving per feature id a value or a failure reason; it also
 * inherits IoTFeature.FeatureValues.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.feature.IoTFeature;

public interface FeatureValueRequestCallback extends IoTFeature.FeatureValues {
    void onSuccess(int featureId, String value);
    void onFailure(int featureId, String reason);
}
