/*
 * Collects typed key-value parameters from MsgBlockReaderBase into an org.json JSONObject. The
 * json field starts out null and every put writes into it, so reset must be called before the
 * first put. A later reset starts a new object and leaves any object already returned by getJson
 * as it was.
 */
package jalvelix;

import org.json.JSONObject;

public class JsonParamWriter implements MsgBlockReaderBase.ParamSink {

    JSONObject json;

    public void reset() {
        json = new JSONObject();
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public void put(String key, boolean value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, int value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, int[] value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, long value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, long[] value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, String value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, String[] value) {
        json.put(key, value);
    }

    @Override
    public void put(String key, byte[] value) {
        json.put(key, value);
    }
}
