/*
 * Stores an AccountEntity in one database column as a JSON string and rebuilds it on read, through
 * one static GsonJsonUtil; null maps to null in both directions.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class AccountEntityConverter implements DaoColumnConverter<AccountEntity>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();

    public String serialize (AccountEntity entry)
    {
        return entry != null ?
            json.toJson(entry) : null;
    }

    public AccountEntity deserialize (String databaseValue)
    {
        return databaseValue != null ?
            json.fromJson(databaseValue,AccountEntity.class) : null;
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        // The DAO passes an untyped object, so any value that is not an AccountEntity throws a
        // ClassCastException here.
        return serialize((AccountEntity) entityProperty);
    }
}
