/*
 * Holds one setup entry: an integer condition code, the int array of values that goes with it, and
 * the IoTTargetCmd attached to it. The fields are plain storage, start at 0 or null, and are never
 * checked.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class IoTSetupElementControl {
    private int condition;
    private int[] conditionValue;
    private IoTTargetCmd cmd;

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int[] getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(int[] conditionValue) {
        this.conditionValue = conditionValue;
    }

    public IoTTargetCmd getCmd() {
        return cmd;
    }

    public void setCmd(IoTTargetCmd cmd) {
        this.cmd = cmd;
    }
}
