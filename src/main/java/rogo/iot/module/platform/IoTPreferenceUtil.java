package rogo.iot.module.platform;

import rogo.iot.module.rogocore.basesdk.utils.IPrefUtil;

/**
 * A named key/value preference store ({@link IoTPlatform#facPreferenceUtil(String)}); its API is {@link IPrefUtil}.
 */
public interface IoTPreferenceUtil extends IPrefUtil {
}
