/*
 * Maps an ElementStatusInfo to a JSON column value and back for the DAO layer, through one static
 * GsonJsonUtil; null in either direction returns null.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class ElementStatusConverter implements DaoColumnConverter<ElementStatusInfo>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();

    public String serialize (ElementStatusInfo entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    public ElementStatusInfo deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,ElementStatusInfo.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    /**
     * The DAO passes an untyped object; a value of any other type throws ClassCastException.
     */
    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((ElementStatusInfo) entityProperty);
    }
}
