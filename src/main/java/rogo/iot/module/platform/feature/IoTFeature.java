package rogo.iot.module.platform.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameters of a device feature method: the {@link FeatureParam} fields of a {@link FeatureValues} object are
 * written to and read from the message by name.
 */
public final class IoTFeature {
    private IoTFeature() {
    }

    public interface FeatureValues {
    }

    public enum ParamType {
        NONE, SHORT, HEX
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FeatureParam {
        String value();

        ParamType type() default ParamType.NONE;
    }
}
