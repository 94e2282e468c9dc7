/*
 * Stores a CredentialsEntity as JSON text in one database column and restores it on read, through
 * a static GsonJsonUtil shared by all instances.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class LinkingCredentialsConverter implements DaoColumnConverter <CredentialsEntity>
{

    private static final GsonJsonUtil json = new GsonJsonUtil();

    public LinkingCredentialsConverter ()
    {
    }

    public String serialize (CredentialsEntity entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    /**
     * Null in the column yields null, as serialize yields null for a null entity, so an absent
     * value survives a round trip.
     */
    public CredentialsEntity deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,CredentialsEntity.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((CredentialsEntity) entityProperty);
    }
}
