/*
 * Keeps preferences as strings in a java.util.Properties map that is read once from one file when
 * the store is built. Each setter turns its value into a string with String.valueOf and then
 * rewrites the whole file. Each typed getter parses the stored string back, or returns its default
 * when the key is absent. Writes, removals, clearing and string reads lock the instance, so a
 * change and its save do not interleave with another change.
 */
package rogo.iot.module.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A preference store kept in one properties file; every change is written through.
 */
class FilePreferenceUtil implements IoTPreferenceUtil {
    private final File file;
    private final Properties props = new Properties();

    FilePreferenceUtil(File file) {
        this.file = file;
        // A missing file leaves the map empty, and a read failure is only logged, so building the
        // store never throws.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                ILogR.E("FilePreferenceUtil", file, e);
            }
        }
    }

    private void save() {
        // The folder is created first so that a store can be written under a data directory that
        // does not yet exist.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            ILogR.E("FilePreferenceUtil", file, e);
        }
    }

    private synchronized void put(String key, Object value) {
        props.setProperty(key, String.valueOf(value));
        save();
    }

    @Override
    public synchronized void clearPref() {
        props.clear();
        // The file is deleted rather than saved empty, and the next put writes it again.
        file.delete();
    }

    @Override
    public synchronized void removePropertie(String key) {
        // The file is saved only when the key was present, so removing an absent key leaves the
        // file untouched.
        if (props.remove(key) != null) save();
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public synchronized String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    @Override
    public void setString(String key, String value) {
        // Null removes the key, because Properties cannot hold null values.
        if (value == null) removePropertie(key);
        else put(key, value);
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        // A stored value such as "abc" makes Integer.parseInt throw NumberFormatException instead
        // of returning the default.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    @Override
    public void setInt(String key, int value) {
        put(key, value);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    @Override
    public void setLong(String key, long value) {
        put(key, value);
    }

    @Override
    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        String value = getString(key);
        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    @Override
    public void setFloat(String key, float value) {
        put(key, value);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // Boolean.parseBoolean never throws: any text other than "true" (in any case) reads as
        // false.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        put(key, value);
    }
}
