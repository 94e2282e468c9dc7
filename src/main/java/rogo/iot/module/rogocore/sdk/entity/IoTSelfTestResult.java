/*
 * Holds a pass flag and test values grouped by attribute and then by the first entry of each value
 * array. The nested map is created on the first addAttrValue call when none was given, and
 * getAttValue reads it back, returning null at any missing level.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

public class IoTSelfTestResult {

    public IoTSelfTestResult() {

    }

    public IoTSelfTestResult(boolean success, HashMap<Integer, HashMap<Integer, int[]>> test_result) {
        this.isSuccess = success;
        this.result = test_result;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    private boolean isSuccess;
    private HashMap<Integer, HashMap<Integer, int[]>> result;

    public HashMap<Integer, HashMap<Integer, int[]>> getResult() {
        return result;
    }

    public void setResult(HashMap<Integer, HashMap<Integer, int[]>> result) {
        this.result = result;
    }

    public void addAttrValue(int attr, int[] value) {
        // Null values are dropped before the map is created, so adding only nulls leaves result
        // null.
        if (value == null) {
            return;
        }
        if (this.result == null) {
            this.result = new HashMap<>();
        }
        // group values by attr, each keyed by its first entry
        if (this.result.containsKey(attr)) {
            // value needs at least one entry, and a later array with the same first entry replaces
            // the earlier one. For example, after addAttrValue(5, {2, 10}), getAttValue(5, 2)
            // returns {2, 10}.
            this.result.get((attr)).put(value[0], value);
        } else {
            HashMap<Integer, int[]> elm_value = new HashMap<Integer, int[]>();
            elm_value.put(value[0], value);
            this.result.put((attr), elm_value);
        }
    }

    public int[] getAttValue(int attr, int index) {
        if (this.result == null) {
            return null;
        }
        if (this.result.containsKey(attr)) {
            return this.result.get(attr).get(index);
        } else {
            return null;
        }
    }

}
