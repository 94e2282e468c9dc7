/*
 * Stores a map from integer keys to IoTTargetCmd as a JSON object column and rebuilds it on read,
 * using a plain Gson instance; null passes through as null.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class TargetCmdIntMapConverter implements DaoColumnConverter<HashMap<Integer,IoTTargetCmd>>
{
    private static final Gson gson = new Gson();
    /**
     * Gson writes the Integer keys as JSON object names, so key 5 becomes "5"; this captured map
     * type lets it parse them back into Integers and the values into IoTTargetCmd.
     */
    private static final Type mapType = new TypeToken<HashMap<Integer,IoTTargetCmd>>(){}.getType();

    public TargetCmdIntMapConverter()
    {
    }

    public String serialize (HashMap<Integer,IoTTargetCmd> entry)
    {
        return entry != null ?
            gson.toJson(entry) : null;
    }

    public HashMap<Integer,IoTTargetCmd> deserialize (String databaseValue)
    {
        return databaseValue != null ?
           gson.fromJson(databaseValue,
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
        return serialize((HashMap<Integer,IoTTargetCmd>) entityProperty);
    }
}
