/*
 * Persists a SmartCmdData as a JSON string column and parses it back with a static GsonJsonUtil;
 * null maps to null in both directions.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class SmartCmdDataConverter implements DaoColumnConverter<SmartCmdData>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();

    public String serialize (SmartCmdData entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    public SmartCmdData deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,SmartCmdData.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    /**
     * Casts the DAO's untyped value to SmartCmdData; anything of another type throws
     * ClassCastException before serialization starts.
     */
    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((SmartCmdData) entityProperty);
    }
}
