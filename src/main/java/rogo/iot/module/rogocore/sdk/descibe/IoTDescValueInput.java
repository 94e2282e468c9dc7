/*
 * Mutable bean describing one input item: its index, label, ValueType kind, raw int values, float
 * divisor, per-value descriptions and condition triggers. The setters keep the given arrays and
 * map by reference, and the getters return those same references, so a caller's later changes show
 * up here. getValueLabelId reads desc to turn a raw value into the label id of its IoTDescValue.
 */
package rogo.iot.module.rogocore.sdk.descibe;

import java.util.HashMap;

/**
 * Chanel Item Node Helper
 *
 */
public class IoTDescValueInput {

    public enum ValueType {
        none,
        mode,
        action,
        selection,
        range,
        map,
        keyvalue,
        input,
        data
    }

    private int index;
    private String labelId;
    private ValueType type;
    private int[] value;
    private int floatDivision;
    private HashMap<Integer, IoTDescValue> desc;
    private int[] conditionTriggers;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int getFloatDivision() {
        return floatDivision;
    }

    public void setFloatDivision(int floatDivision) {
        this.floatDivision = floatDivision;
    }

    public HashMap<Integer, IoTDescValue> getDesc() {
        return desc;
    }

    public void setDesc(HashMap<Integer, IoTDescValue> desc) {
        this.desc = desc;
    }

    public int[] getConditionTriggers() {
        return conditionTriggers;
    }

    public void setConditionTriggers(int[] conditionTriggers) {
        this.conditionTriggers = conditionTriggers;
    }

    /**
     * Returns null both when desc is unset and when desc has no key for value; for example, desc
     * {1 -> entry} with value 2 gives null. The int is autoboxed so that it can match the map's
     * Integer keys.
     */
    public String getValueLabelId(int value) {
        if (desc != null && desc.containsKey(value))
            return desc.get(value).getLabelId();
        return null;
    }
}
