/*
 * Wraps a feature's values as a FlaggedValue; the reference is fixed when the object is built.
 */
package jalvelix;

import rogo.iot.module.platform.feature.IoTFeature;

public class FeatureValuesHolder extends FlaggedValue {
    private final IoTFeature.FeatureValues featureValues;

    public FeatureValuesHolder(IoTFeature.FeatureValues values) {
        featureValues = values;
    }

    public IoTFeature.FeatureValues getFeatureValues() {
        return featureValues;
    }
}
