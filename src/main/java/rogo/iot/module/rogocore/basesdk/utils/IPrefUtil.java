package rogo.iot.module.rogocore.basesdk.utils;

/**
 * Interface is used to read/write data to Preference database
 */
public interface IPrefUtil {

    /**
     * Clean all data preferences.
     */
    void clearPref();

    /**
     * Clean preferences by key.
     *
     * @param key given key
     */
    void removePropertie(String key);

    /**
     * Get string by key.
     *
     * @param key input key
     * @return string data.
     */
    String getString(String key);

    /**
     * Get string by key.
     *
     * @param key input kee
     * @param paramString default string to return for null data.
     * @return string data.
     */
    String getString(String key, String paramString);

    /**
     * Set string by key
     *
     * @param key input kee
     * @param value value for key
     */
    void setString(String key, String value);

    /**
     * Get integer by key.
     *
     * @param key input key
     * @return integer data.
     */
    int getInt(String key);

    /**
     *  Get integer by key.
     *
     * @param key input key
     * @param paramInt default integer to return for null data.
     * @return integer data.
     */
    int getInt(String key, int paramInt);

    /**
     * Set integer by key
     *
     * @param key input kee
     * @param value value for key
     */
    void setInt(String key, int value);

    /**
     * Get long by key.
     *
     * @param key input key
     * @return long data.
     */
    long getLong(String key);

    /**
     *  Get long by key.
     *
     * @param key input key
     * @param paramLong default long to return for null data.
     * @return long data.
     */
    long getLong(String key, long paramLong);

    /**
     * Set long by key
     *
     * @param key input kee
     * @param value value for key
     */
    void setLong(String key, long value);

    /**
     * Get float by key.
     *
     * @param key input key
     * @return float data.
     */
    float getFloat(String key);

    /**
     *  Get float by key.
     *
     * @param key input key
     * @param paramFloat default float to return for null data.
     * @return float data.
     */
    float getFloat(String key, float paramFloat);

    /**
     * Set float by key
     *
     * @param key input kee
     * @param value value for key
     */
    void setFloat(String key,  float value);

    /**
     * Get boolean by key.
     *
     * @param key input key
     * @return boolean data.
     */
    boolean getBoolean(String key);

    /**
     *  Get boolean by key.
     *
     * @param key input key
     * @param paramBoolean default boolean to return for null data.
     * @return boolean data.
     */
    boolean getBoolean(String key, boolean paramBoolean);

    /**
     * Set boolean by key
     *
     * @param key input kee
     * @param value value for key
     */
    void setBoolean(String key, boolean value);

}
