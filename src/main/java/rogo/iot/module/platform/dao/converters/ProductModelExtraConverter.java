/*
 * Converts an IoTModelExtraInfo to a Gson JSON string and back into that class. Null passes
 * through as null in both directions.
 */
package rogo.iot.module.platform.dao.converters;

import com.google.gson.Gson;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.entity.IoTModelExtraInfo;

public class ProductModelExtraConverter implements DaoColumnConverter<IoTModelExtraInfo> {
    private static final Gson gson = new Gson();

    @Override
    public Object fromStringToOBj(String value) {
        return value != null ? gson.fromJson(value, IoTModelExtraInfo.class) : null;
    }

    @Override
    public String fromObjToString(Object value) {
        return value != null ? gson.toJson(value) : null;
    }
}
