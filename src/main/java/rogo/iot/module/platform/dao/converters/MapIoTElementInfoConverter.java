/*
 * Converts a map from Integer keys to IoTElementInfo values to a Gson JSON string and back. The
 * captured generic type makes keys come back as Integer and values as IoTElementInfo rather than
 * Gson's default types. Null maps to null in both directions.
 */
package rogo.iot.module.platform.dao.converters;

import java.lang.reflect.Type;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.entity.IoTElementInfo;

public class MapIoTElementInfoConverter implements DaoColumnConverter<HashMap<Integer, IoTElementInfo>> {
    private static final Gson gson = new Gson();
    private static final Type mapType = new TypeToken<HashMap<Integer, IoTElementInfo>>() {}.getType();

    @Override
    public Object fromStringToOBj(String value) {
        return value != null ? gson.fromJson(value, mapType) : null;
    }

    @Override
    public String fromObjToString(Object value) {
        return value != null ? gson.toJson(value, mapType) : null;
    }
}
