/*
 * Saves a list of IoTDescValueInput as a JSON array in one DAO column and rebuilds it on read;
 * null lists and null column values pass through as null.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescValueInput;

public class DescValueListConverter implements DaoColumnConverter<ArrayList<IoTDescValueInput>>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();
    /**
     * Gson needs the full parameterized type captured by this TypeToken to rebuild
     * IoTDescValueInput elements; with a plain class the elements would come back as generic maps.
     */
    private static final Type listType = new TypeToken<ArrayList<IoTDescValueInput>>(){}.getType();

    public DescValueListConverter()
    {
    }

    public String serialize (ArrayList<IoTDescValueInput> list)
    {
        return list != null ?
            json.toJson(list) : null;
    }

    public ArrayList<IoTDescValueInput> deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,
                listType) : null;
    }


    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((ArrayList<IoTDescValueInput> ) entityProperty);
    }
}
