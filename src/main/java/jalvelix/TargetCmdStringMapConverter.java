/*
 * Stores a map from string keys to IoTTargetCmd as a JSON object in one column and restores it on
 * read through a static GsonJsonUtil; null maps to null.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class TargetCmdStringMapConverter implements DaoColumnConverter<HashMap<String,IoTTargetCmd>>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();
    /**
     * The TypeToken keeps the generic value type, which erasure removes at runtime, so fromJson
     * can build IoTTargetCmd values rather than untyped objects.
     */
    private static final Type mapType = new TypeToken<HashMap<String,IoTTargetCmd>>(){}.getType();

    public TargetCmdStringMapConverter()
    {
    }

    public String serialize (HashMap<String,IoTTargetCmd> entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    public HashMap<String,IoTTargetCmd> deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,
                mapType) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((HashMap<String,IoTTargetCmd>) entityProperty);
    }
}
