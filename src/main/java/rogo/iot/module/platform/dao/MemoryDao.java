/*
 * Keeps entity rows in memory, one table per class, each built by reflection on first use. A table
 * maps a key list, the values of its key columns, to a row array in insertion order.
 * insertOrReplace overwrites the row with an equal key. Queries scan every row and compare the
 * named columns with the given values. Every read builds a fresh object through the no-arg
 * constructor. Methods that touch the tables after construction are synchronized on the instance.
 */
package rogo.iot.module.platform.dao;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * {@link IDao} kept in memory. A row holds the column values of an entity: scalars as they are, fields with a
 * {@link DaoFieldConverter} as the converter's string, any other field as JSON, so rows never share state with
 * the objects saved or read.
 */
public class MemoryDao implements IDao {
    private static final Gson gson = new Gson();

    /**
     * May be null, in which case converter() builds each converter through its no-arg constructor.
     */
    private final IoTPlatform.DaoConverterFactory converterFactory;
    /**
     * Filled lazily by table(). The constructor builds tables for the listed entities up front, so
     * a class without a no-arg constructor fails there and not at its first query.
     */
    private final Map<Class<?>, Table> tables = new HashMap<>();

    @SuppressWarnings("rawtypes")
    public MemoryDao(Class[] entities, IoTPlatform.DaoConverterFactory converterFactory) {
        this.converterFactory = converterFactory;
        for (Class entity : entities) table(entity);
    }

    /**
     * A column's scalar flag means its value is stored as the same object. Any other non-null
     * value is stored as a string, from the converter or from Gson.
     */
    private static final class Column {
        Field field;
        String name;
        DaoColumnConverter converter;
        boolean scalar;
    }

    private static final class Table {
        final Constructor<?> constructor;
        final List<Column> columns = new ArrayList<>();
        final List<Column> keys = new ArrayList<>();
        /**
         * Keys compare by List.equals, so by their elements' equals. Replacing an existing key
         * keeps the row's old place in the order, so first-match queries return the earliest row
         * that was inserted.
         */
        final LinkedHashMap<List<Object>, Object[]> rows = new LinkedHashMap<>();

        Table(Constructor<?> constructor) {
            this.constructor = constructor;
        }
    }

    private Table table(Class<?> cls) {
        Table table = tables.get(cls);
        if (table != null) return table;
        try {
            // Entities need a no-arg constructor, private allowed, because fromRow builds every
            // result through it.
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            table = new Table(constructor);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(cls + " has no no-arg constructor", e);
        }
        Map<String, Column> byName = new HashMap<>();
        // Walks from the class up through its superclasses, subclass fields first. A subclass
        // field therefore takes a column name before an inherited field with the same name, which
        // is skipped.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || field.isAnnotationPresent(DaoIgnore.class)) continue;
                DaoField daoField = field.getAnnotation(DaoField.class);
                Column column = new Column();
                column.field = field;
                // A DaoField value renames the column, and queries must then use that name rather
                // than the field name.
                column.name = daoField != null ? daoField.value() : field.getName();
                if (byName.containsKey(column.name)) continue;
                field.setAccessible(true);
                DaoFieldConverter conv = field.getAnnotation(DaoFieldConverter.class);
                if (conv != null) column.converter = converter(conv.value());
                Class<?> type = field.getType();
                // Scalars are primitives, enums, String, Number subclasses, Boolean and Character.
                // A field with a converter is never scalar.
                column.scalar = column.converter == null && (type.isPrimitive() || type.isEnum() || type == String.class
                        || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class);
                byName.put(column.name, column);
                table.columns.add(column);
                if (field.isAnnotationPresent(DaoPrimary.class)) table.keys.add(column);
            }
        }
        // Example: with no DaoPrimary field but a column named uuid, rows are keyed by the uuid
        // alone. With neither, every column is the key, so saving a changed entity adds a second
        // row instead of replacing the first.
        if (table.keys.isEmpty()) {
            // no declared key: uuid when there is one, else the whole row
            table.keys.addAll(byName.containsKey("uuid") ? List.of(byName.get("uuid")) : table.columns);
        }
        tables.put(cls, table);
        return table;
    }

    private DaoColumnConverter converter(Class<? extends DaoColumnConverter> cls) {
        // A converter from the factory takes precedence over one built reflectively.
        DaoColumnConverter converter = converterFactory != null ? converterFactory.getConverter(cls) : null;
        if (converter != null) return converter;
        try {
            Constructor<? extends DaoColumnConverter> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls, e);
        }
    }

    /**
     * Converts a null value to null and a scalar to itself. Any other value becomes the
     * converter's string, or Gson JSON written with the field's generic type so that a value such
     * as a List of objects reads back with its element type.
     */
    private static Object[] toRow(Table table, Object entity) {
        Object[] row = new Object[table.columns.size()];
        try {
            for (int i = 0; i < row.length; i++) {
                Column column = table.columns.get(i);
                Object value = column.field.get(entity);
                if (value == null || column.scalar) row[i] = value;
                else if (column.converter != null) row[i] = column.converter.fromObjToString(value);
                else row[i] = gson.toJson(value, column.field.getGenericType());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    /**
     * Builds a new instance and parses each non-scalar string back, either with the column's
     * converter or with Gson and the field's generic type.
     */
    private static Object fromRow(Table table, Object[] row) {
        try {
            Object entity = table.constructor.newInstance();
            for (int i = 0; i < row.length; i++) {
                Column column = table.columns.get(i);
                Object value = row[i];
                if (value != null && !column.scalar) {
                    value = column.converter != null ? column.converter.fromStringToOBj((String) value)
                            : gson.fromJson((String) value, column.field.getGenericType());
                }
                // A null value is set only on reference fields, replacing whatever the constructor
                // put there.
                if (value != null || !column.field.getType().isPrimitive()) column.field.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the key columns in their declared order; indexOf matches Column objects by identity.
     */
    private static List<Object> key(Table table, Object[] row) {
        List<Object> key = new ArrayList<>(table.keys.size());
        for (Column column : table.keys) key.add(row[table.columns.indexOf(column)]);
        return key;
    }

    /**
     * A null value matches only null. If either side is a Number, the string forms are compared:
     * Integer 5 matches Long 5 and the string "5", but not 5.0, because "5" differs from "5.0".
     */
    private static boolean same(Object stored, Object value) {
        if (stored == null || value == null) return stored == value;
        return stored.equals(value) || ((stored instanceof Number || value instanceof Number)
                && String.valueOf(stored).equals(String.valueOf(value)));
    }

    /**
     * With null columns, every row matches. An unknown column name gets index -1, so no row
     * matches. A column without a value is compared with null.
     */
    private synchronized <T> List<T> find(Class<?> entityCls, Class<T> asCls, String[] columns, Object[] values,
                                          boolean first, boolean remove) {
        Table table = table(entityCls);
        int[] indexes = new int[columns != null ? columns.length : 0];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = -1;
            for (int c = 0; c < table.columns.size(); c++) {
                // Column names are unique per table, so at most one index matches.
                if (table.columns.get(c).name.equals(columns[i])) indexes[i] = c;
            }
        }
        List<T> found = new ArrayList<>();
        rows:
        for (Iterator<Object[]> it = table.rows.values().iterator(); it.hasNext(); ) {
            Object[] row = it.next();
            for (int i = 0; i < indexes.length; i++) {
                Object value = values != null && i < values.length ? values[i] : null;
                if (indexes[i] < 0 || !same(row[indexes[i]], value)) continue rows;
            }
            // Removing through the iterator keeps the scan valid while it deletes.
            if (remove) it.remove();
            // With first set, only the first match is built and returned, even when every match is
            // deleted.
            if (!first || found.isEmpty()) found.add(asCls.cast(fromRow(table, row)));
            // first without remove stops at the first match. first with remove goes on and deletes
            // every matching row.
            if (first && !remove) break;
        }
        return found;
    }

    private <T> T one(Class<?> entityCls, Class<T> asCls, String[] columns, Object[] values) {
        List<T> found = find(entityCls, asCls, columns, values, true, false);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void connectDb(SuccessStatus status) {
        // Reports success at once, because there is no store to open.
        status.onStatus(true);
    }

    @Override
    public synchronized void clearDb() {
        for (Table table : tables.values()) table.rows.clear();
    }

    @Override
    public synchronized void clearDb(Class<?> entityCls) {
        table(entityCls).rows.clear();
    }

    @Override
    public synchronized void insertOrReplace(Object entity) {
        // The table is that of the runtime class, so a subclass instance is stored apart from its
        // superclass's rows.
        Table table = table(entity.getClass());
        Object[] row = toRow(table, entity);
        table.rows.put(key(table, row), row);
    }

    @Override
    public <T> T getItem(Class<T> cls, String column, Object value) {
        return one(cls, cls, new String[]{column}, new Object[]{value});
    }

    @Override
    public <T> T getItem(Class<T> cls, String[] columns, Object... values) {
        return one(cls, cls, columns, values);
    }

    @Override
    public <T> T getItem(Class<?> entityCls, Class<T> asCls, String column, Object... value) {
        return one(entityCls, asCls, new String[]{column}, value);
    }

    @Override
    public <T> T getItem(Class<?> entityCls, Class<T> asCls, String[] columns, Object... values) {
        return one(entityCls, asCls, columns, values);
    }

    @Override
    public <T> Collection<T> getItems(Class<T> cls, String column, Object value) {
        return find(cls, cls, new String[]{column}, new Object[]{value}, false, false);
    }

    @Override
    public <T> Collection<T> getItems(Class<T> cls, String[] columns, Object... values) {
        return find(cls, cls, columns, values, false, false);
    }

    @Override
    public <T> Collection<T> getItems(Class<?> entityCls, Class<T> asCls, String column, Object... value) {
        return find(entityCls, asCls, new String[]{column}, value, false, false);
    }

    @Override
    public <T> Collection<T> getItems(Class<?> entityCls, Class<T> asCls, String[] columns, Object... values) {
        return find(entityCls, asCls, columns, values, false, false);
    }

    @Override
    public <T> Collection<T> getAll(Class<T> cls) {
        return find(cls, cls, null, null, false, false);
    }

    @Override
    public <T> Collection<T> getAll(Class<?> entityCls, Class<T> asCls) {
        return find(entityCls, asCls, null, null, false, false);
    }

    @Override
    public <T> T getRemoveItem(Class<T> cls, String column, Object value) {
        List<T> removed = find(cls, cls, new String[]{column}, new Object[]{value}, true, true);
        return removed.isEmpty() ? null : removed.get(0);
    }

    @Override
    public synchronized void removeItem(Object entity) {
        Table table = table(entity.getClass());
        // The key is rebuilt from the entity's current values. When the whole row is the key, a
        // single changed field means no row is removed.
        table.rows.remove(key(table, toRow(table, entity)));
    }

    @Override
    public void removeItem(Class<?> entityCls, String column, Object value) {
        // The results are discarded, so Object.class is only the cast target; every matching row
        // is deleted.
        find(entityCls, Object.class, new String[]{column}, new Object[]{value}, true, true);
    }

    @Override
    public void removeItem(Class<?> entityCls, String[] columns, Object... values) {
        find(entityCls, Object.class, columns, values, true, true);
    }
}
