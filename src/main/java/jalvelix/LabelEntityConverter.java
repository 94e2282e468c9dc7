/*
 * Turns a LabelEntity into JSON text for storage and parses it back, using a GsonJsonUtil shared
 * across instances.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class LabelEntityConverter implements DaoColumnConverter<LabelEntity>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();

    public String serialize (LabelEntity entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    /**
     * A null stored value returns null without calling the parser, mirroring serialize for a null
     * entity.
     */
    public LabelEntity deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,LabelEntity.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((LabelEntity) entityProperty);
    }
}
