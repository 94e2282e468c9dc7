package rogo.iot.module.platform.dao;

/**
 * Stores a field as a string column: {@link DaoFieldConverter} names the converter of a field.
 */
public interface DaoColumnConverter<T> {
    Object fromStringToOBj(String value);

    String fromObjToString(Object value);
}
