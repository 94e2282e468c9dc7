/*
 * Converts a BleMeshEntity to and from a JSON text column for the DAO layer, using one static
 * GsonJsonUtil shared by all instances.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class BleMeshConverter implements DaoColumnConverter<BleMeshEntity>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();

    public String serialize (BleMeshEntity entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    /**
     * A null column value comes back as null without reaching the parser, just as serialize
     * returns null for a null entity.
     */
    public BleMeshEntity deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,BleMeshEntity.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((BleMeshEntity) entityProperty);
    }
}
