package rogo.iot.module.platform.dao;

import java.util.Collection;

import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * The local store: one table per {@link DaoEntity} class, rows keyed by its {@link DaoPrimary} fields.
 * Queries name columns (field names or {@link DaoField} names) and compare them with the given values.
 * The "as" overloads return the rows typed as a supertype of the entity. Collections are never null.
 */
public interface IDao {
    void connectDb(SuccessStatus status);

    void clearDb();

    void clearDb(Class<?> entityCls);

    /**
     * Saves a copy of the entity, replacing the row with the same key.
     */
    void insertOrReplace(Object entity);

    <T> T getItem(Class<T> cls, String column, Object value);

    <T> T getItem(Class<T> cls, String[] columns, Object... values);

    <T> T getItem(Class<?> entityCls, Class<T> asCls, String column, Object... value);

    <T> T getItem(Class<?> entityCls, Class<T> asCls, String[] columns, Object... values);

    <T> Collection<T> getItems(Class<T> cls, String column, Object value);

    <T> Collection<T> getItems(Class<T> cls, String[] columns, Object... values);

    <T> Collection<T> getItems(Class<?> entityCls, Class<T> asCls, String column, Object... value);

    <T> Collection<T> getItems(Class<?> entityCls, Class<T> asCls, String[] columns, Object... values);

    <T> Collection<T> getAll(Class<T> cls);

    <T> Collection<T> getAll(Class<?> entityCls, Class<T> asCls);

    /**
     * Deletes the rows matching and returns the first of them, or null.
     */
    <T> T getRemoveItem(Class<T> cls, String column, Object value);

    void removeItem(Object entity);

    void removeItem(Class<?> entityCls, String column, Object value);

    void removeItem(Class<?> entityCls, String[] columns, Object... values);
}
