package rogo.iot.module.rogocore.basesdk.utils;

import java.lang.reflect.Type;

/**
 * Convert an object to/from Json string
 */
public interface IJSONUtil {

    /**
     * This method reveives a input json string and a Class, just convert json to an object
     *
     * @param json input json string
     * @param classOfT Class is needed to convert to object, eg: String.class, OTAFroceUpgradeData.class
     * @param <T> Class<T>, Class<String>, Class<OTAFroceUpgradeData>
     *
     * @return Object of the input json string, reflex Class
     */

    <T> T fromJson(String json, Class<T> classOfT);

    /**
     * This method reveives a input json string and a Type, just convert json to an object
     *
     * @param json input json string
     * @param type Type is needed to convert to object, eg: List<String>, List<OTAFroceUpgradeData>
     * @param <T> Class<T>, Class<List<String>>, Class<List<OTAFroceUpgradeData>>
     *
     * @return Object of the input json string, reflex Type
     */
    <T> T fromJson(String json, Type type);

    /**
     * This method reveives an object, just convert it to a Json string
     *
     * @param src object is needed to convert to json
     * @return Json string of the input object
     */

    String toJson(Object src);
}
